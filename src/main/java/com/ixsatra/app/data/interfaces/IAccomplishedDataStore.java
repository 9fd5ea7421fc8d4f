/*
 * Declares lookups for accomplished records on top of the generic store: by job and task, by job,
 * task and asset, or by job and code.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;

public interface IAccomplishedDataStore<T extends Model> extends IDataStore<T> {
    /**
     * JOIN asks the store to copy asset name and serial number onto the results, while IGNORE
     * leaves the records as stored.
     */
    enum AssetInfoMode {
        JOIN, IGNORE
    }

    T getForJobTask(Job job, Task task);
    T getForJobTaskAsset(Job job, Task task, Asset asset);
    IResultIterator<Accomplished> getAllForJob(String job, AssetInfoMode mode);
    Accomplished getWithAssetInfo(String uuid, AssetInfoMode mode);
    IResultIterator<Accomplished> findByJobAndCode(String job, String code);
}
