/*
 * Serves the assets of a job: first the job's own asset, then each distinct asset referenced by
 * the job's accomplished records, in record order. In COMPUTE mode it also counts how many of
 * those records reference each asset and stores the count on the shared asset objects. Search
 * narrows that same list with a prefix match across several text fields.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IAssetDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.json.PlainIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class AssetJsonStore extends BaseJsonStore<Asset> implements IAssetDataStore<Asset> {
    public AssetJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Asset> getModelClass() {
        return Asset.class;
    }

    @Override
    public IResultIterator<Asset> getAssetsForJob(Job activity, TasksCountMode mode) {
        List<Asset> assets = new ArrayList<>();
        // The job's own asset is reset to 0 but is not counted for itself. It only gains from
        // accomplished records that reference it.
        Asset mainAsset = get(activity.getAssetRef());
        if (mainAsset != null) {
            if (mode == TasksCountMode.COMPUTE) {
                mainAsset.setTasksCount(0);
            }
            assets.add(mainAsset);
        }

        AccomplishedJsonStore store = new AccomplishedJsonStore(getArray());
        // IGNORE skips joining asset details into the records, which are read here only for their
        // asset reference.
        IResultIterator<Accomplished> checkins = store.getAllForJob(activity.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);

        // The loop runs by count and calls next() directly, so it reads the fresh iterator exactly
        // once from the start.
        for (int i = 0; i < checkins.getCount(); i++) {
            Accomplished checkin = checkins.next();
            // Skip check-ins without an asset reference.
            if (StringUtils.isBlank(checkin.getAssetRef())) {
                continue;
            }
            Asset asset = get(checkin.getAssetRef());
            if (asset != null) {
                // Example: records referencing A, B, A give A a count of 2 and B a count of 1,
                // because A is reset to 0 only the first time it is met.
                if (mode == TasksCountMode.COMPUTE) {
                    // Shared cached assets start from 0 the first time they are met in this call.
                    if (!assets.contains(asset)) {
                        asset.setTasksCount(0);
                    }
                    if (asset.getTasksCount() > -1) {
                        asset.setTasksCount(asset.getTasksCount() + 1);
                    } else {
                        asset.setTasksCount(0);
                    }
                }
                // contains relies on the model's equals, so a repeated reference adds nothing and
                // each asset keeps the position where it was first met.
                if (!assets.contains(asset)) {
                    assets.add(asset);
                }
            }
        }

        return new PlainIterator<Asset>(assets, false);
    }

    @Override
    public IResultIterator<Asset> searchAssetsForJob(Job activity, String query, TasksCountMode mode) {
        List<Asset> results = new ArrayList<>();
        // Search reuses the full job listing, so counts are computed with the same mode before
        // filtering.
        IResultIterator<Asset> assets = getAssetsForJob(activity, mode);
        for (int i = 0; i < assets.getCount(); i++) {
            Asset asset = assets.next();
            // Keeps an asset when StringUtils.anyStartsWith accepts the query against any of these
            // nine fields.
            if (StringUtils.anyStartsWith(query, new String[]{
                    asset.getName(),
                    asset.getDescription(),
                    asset.getMaintenanceNotes(),
                    asset.getMake(),
                    asset.getManufacturer(),
                    asset.getManufacturerNotes(),
                    asset.getModel(),
                    asset.getSerialNumber(),
                    asset.getArea()
            })) {
                results.add(asset);
            }
        }

        return new PlainIterator<Asset>(results, false);
    }
}
