/*
 * Adds job-scoped asset queries, where the mode chooses whether each returned asset's task count
 * is recalculated from the job's accomplished records.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;

public interface IAssetDataStore<T extends Model> extends IDataStore<T> {
    enum TasksCountMode {
        COMPUTE, IGNORE
    }

    IResultIterator<T> getAssetsForJob(Job activity, TasksCountMode mode);
    IResultIterator<T> searchAssetsForJob(Job activity, String query, TasksCountMode mode);
}
