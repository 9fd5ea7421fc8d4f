/*
 * Answers accomplished-record queries from the in-memory list that the base store loads, filtering
 * by job reference and optionally joining asset name and serial number from an asset store built
 * over the same JSON array. The job/task lookups return null in this store. Joined fields are
 * written onto the shared list entries, so later reads of the same record also see them.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.json.PlainIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AccomplishedJsonStore extends BaseJsonStore<Accomplished> implements IAccomplishedDataStore<Accomplished> {
    public AccomplishedJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    public Accomplished getForJobTaskAsset(Job activity, Task item, Asset asset) {
        return null;
    }

    @Override
    public Accomplished getForJobTask(Job activity, Task item) {
        return null;
    }

    @Override
    protected Class<Accomplished> getModelClass() {
        return Accomplished.class;
    }

    @Override
    public Accomplished getWithAssetInfo(String uuid, AssetInfoMode mode) {
        // Asset details are added only when the record is found by UUID and JOIN is requested. A
        // missing asset leaves the record unchanged.
        Accomplished accomplished = get(uuid);
        if (accomplished != null && mode == AssetInfoMode.JOIN) {
            // Builds a fresh asset store over the same array, which loads every asset again on
            // each call.
            AssetJsonStore store = new AssetJsonStore(getArray());
            Asset asset = store.get(accomplished.getAssetRef());
            if (asset != null) {
                accomplished.setName(asset.getName());
                accomplished.setSerialNumber(asset.getSerialNumber());
            }
        }

        return accomplished;
    }

    @Override
    public IResultIterator<Accomplished> findByJobAndCode(String jobUuid, String code) {
        List<Accomplished> found = new ArrayList<>();

        for (Accomplished item : items) {
            // The code is compared with the asset reference, null-safe on both sides. Each
            // record's job reference must be non-null.
            if (item.getActivityRef().equals(jobUuid) && StringUtils.equalsNullSafe(code, item.getAssetRef())) {
                found.add(item);
            }
        }

        // The result list is local to this call, so it is handed over without copying.
        return new PlainIterator<Accomplished>(found, false);
    }

    @Override
    public IResultIterator<Accomplished> getAllForJob(String job, AssetInfoMode mode) {
        AssetJsonStore store = new AssetJsonStore(getArray());
        List<Accomplished> found = new ArrayList<>();

        for (Accomplished item : items) {
            if (item.getActivityRef().equals(job)) {
                // Records with a blank asset reference skip the lookup but are still returned.
                if (mode == AssetInfoMode.JOIN && !StringUtils.isBlank(item.getAssetRef())) {
                    Asset asset = store.get(item.getAssetRef());
                    if (asset != null) {
                        item.setName(asset.getName());
                        item.setSerialNumber(asset.getSerialNumber());
                    }
                }

                found.add(item);
            }
        }

        return new PlainIterator<Accomplished>(found, false);
    }
}
