/*
 * Schedules the periodic, persisted sync job only when no pending job has the same id. Repeat
 * calls therefore return early and neither replace nor reset the existing job.
 */
package com.ixsatra.app.utils;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.ixsatra.app.services.SyncJobService;

import java.util.List;

public class SyncJobScheduler {
    public static void schedule(Context context){
        Log.d("SyncJobScheduler", "scheduleSync");

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> pendingJobs = jobScheduler.getAllPendingJobs();

        // The same id is used for the pending check and for the new job, so the two must stay
        // equal.
        int jobId = 63589232;
        for (int i = 0; i < pendingJobs.size(); i++) {
            JobInfo curInfo = pendingJobs.get(i);
            if (curInfo.getId() == jobId) {
                return;
            }
        }

        ComponentName mComponentName = new ComponentName(context.getPackageName(), SyncJobService.class.getName());

        JobInfo.Builder builder = new JobInfo.Builder(jobId, mComponentName);
        // 15 * 60 * 1000 is 900000 ms, the 900 seconds named in the log below.
        builder.setPeriodic(15 * 60 * 1000);
        builder.setPersisted(true);

        int response = jobScheduler.schedule(builder.build());

        // JobScheduler.schedule returns RESULT_FAILURE, which is 0, when the job is refused.
        if (response <= 0) {
            Log.d("SyncJobScheduler", "There was a problem scheduling the sync with error code: " + response);
        } else {
            Log.d("SyncJobScheduler", "The sync was scheduled with a min delay of 900 secs");
        }
    }
}
