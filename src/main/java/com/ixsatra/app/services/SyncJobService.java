/*
 * Job that checks for unsynced local changes and shows a notification when the last successful
 * sync is older than 45 minutes; it does not sync itself and finishes synchronously.
 */
package com.ixsatra.app.services;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.util.Log;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.utils.SyncMap;
import com.ixsatra.app.utils.SyncNotificationUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("SyncJobService", "onStartJob");

        SyncMap syncMap = new SyncMap();
        try {
            JSONObject data = syncMap.buildSyncPayload();

            JSONArray changes = data.getJSONArray("changeset");
            // Relies on the changeset array holding the created, modified and deleted entries at
            // indexes 0, 1 and 2; a missing key throws JSONException, which is only printed before
            // the job ends.
            int created = changes.getJSONObject(0).getJSONArray("created").length();
            int modified = changes.getJSONObject(1).getJSONArray("modified").length();
            int deleted = changes.getJSONObject(2).getJSONArray("deleted").length();

            if (created > 0 || modified > 0 || deleted > 0) {

                Log.d("SyncJobService", "There are changes");

                long last_successful_sync_ts = FAApplication.getSettings().getLastSyncSuccessfulTime();

                if (last_successful_sync_ts > 0) {
                    Date now = new Date();
                    // The stored time is in seconds and is scaled to milliseconds; for a sync
                    // 3,000 s ago this gives 3,000,000 ms, above the 2,700,000 ms threshold, so
                    // the notification shows. A stored value of zero or less skips the check.
                    long last_sync_passed = now.getTime() - last_successful_sync_ts * 1000;

                    // Notify when the last successful sync is more than 45 minutes old
                    if (last_sync_passed > 1000 * 60 * 45) {
                        SyncNotificationUtils.showLastSyncNotification(getApplicationContext());
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false; // no additional work, job finished.
    }


    @Override
    public boolean onStopJob(JobParameters params) {
        return false; // Answers the question: "Should this job be retried?"
    }
}
