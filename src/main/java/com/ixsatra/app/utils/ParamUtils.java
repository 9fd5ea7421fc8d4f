/*
 * Resolves a Job from a bundle. A parcelable under "job" wins; otherwise "job_uuid" is looked up
 * in the main job store. The store from JobStoreFactory.createJobStore(true) is used instead when
 * that lookup misses or "is_history" is true, and a null bundle or missing uuid gives null.
 */
package com.ixsatra.app.utils;

import android.os.Bundle;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.stores.JobStoreFactory;

public class ParamUtils {
    public static Job getJobFromBundle(Bundle bundle) {
        Job job = null;
        if (bundle != null) {
            job = bundle.getParcelable("job");
            if (job == null) {
                String job_uuid = bundle.getString("job_uuid");
                if (job_uuid != null) {
                    FaDataStores dataStores = FaDataStores.getInstance();
                    job = dataStores.jobStore.get(job_uuid);
                    if (job == null || bundle.getBoolean("is_history", false)) {
                        job = JobStoreFactory.createJobStore(true).get(job_uuid);
                    }
                }
            }
        }
        return job;
    }
}
