/*
 * Hosts a two-pane screen for one job's assets, with the asset list on the left and an asset
 * details fragment on the right. Both panes are built from this activity's intent extras. Messages
 * from the panes drive the screen: choosing an asset records it and swaps in a fresh details
 * fragment, asking for tasks opens the tasks screen for a result, and removing an asset requests a
 * sync and closes with RESULT_OK. When the tasks screen returns, the activity may also close
 * itself if the asset no longer belongs to the job.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.List;

public class JobAssetsActivity extends FADualPaneActivity {

    private static final String TAG = JobAssetsActivity.class.getName();

    /**
     * Asset shown in the details pane. It starts from the "asset" extra, is replaced on each
     * details request, and must be non-null when onActivityResult handles the tasks result.
     */
    private Asset asset;
    private Job job;

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(JobActivity.JobAssetDetailsView.class, jobAssetDetailsReceiver);
        registerReceiver(AssetJobDetailsFragment.JobAssetTaskView.class, assetTaskReceiver);
        // Removal ends this screen: a sync with mode 3 is requested before finishing with
        // RESULT_OK.
        registerReceiver(AssetJobDetailsFragment.AssetRemoved.class, new FAReceiver<AssetJobDetailsFragment.AssetRemoved>() {
            @Override
            public void deliver(AssetJobDetailsFragment.AssetRemoved message) {
                requestSyncWithMode(JobAssetsActivity.this, 3);
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }

    private FAReceiver<JobActivity.JobAssetDetailsView> jobAssetDetailsReceiver = new FAReceiver<JobActivity.JobAssetDetailsView>() {
        @Override
        public void deliver(JobActivity.JobAssetDetailsView message) {
            asset = message.getAsset();
            setRightFragment(new AssetJobDetailsFragment(), message);
        }
    };

    private FAReceiver<AssetJobDetailsFragment.JobAssetTaskView> assetTaskReceiver = new FAReceiver<AssetJobDetailsFragment.JobAssetTaskView>() {
        @Override
        public void deliver(AssetJobDetailsFragment.JobAssetTaskView message) {
            // Request code 78 routes the tasks screen's result to the matching case in
            // onActivityResult.
            message.launchForResult(JobAssetsActivity.this, JobAssetTasksActivity.class, 78);
        }
    };

    @Override
    protected boolean isTimeIconEnabled() {
        return true;
    }

    @Override
    protected String getTitleText() {
        // Reads job, so initActivityState must have run first. The job id is formatted into the
        // quote or job title string, and the base title is appended after a space.
        return getString(job.isQuote() ? R.string.quote_activity_title : R.string.job_activity_title, job.getJobId()) + " " + super.getTitleText();
    }

    @Override
    protected void initActivityState(Bundle bundle) {
        job = ParamUtils.getJobFromBundle(bundle);
        asset = bundle.getParcelable("asset");
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
        if (resultCode != RESULT_OK) {
            // all done
            return;
        } else {
            switch (requestCode) {
                // returning from the asset tasks screen
                case 78: {
                    // Counts accomplished records for this job and asset, reading from the store
                    // picked by the job's dirty flag. The iterator is closed as soon as the count
                    // is taken.
                    IResultIterator<Accomplished> tasks = AccomplishedStoreFactory.createAccomplishedStore(
                            job.isDirty()).findByJobAndCode(
                            job.getUuid(), asset.getUuid());
                    final int count = tasks.getCount();
                    tasks.close();
                    // Closes the screen only when the asset is not the job's own asset reference
                    // and has no accomplished records left, e.g. a linked asset whose tasks were
                    // all removed. The job's referenced asset keeps the screen open.
                    if (!asset.getUuid().equals(job.getAssetRef()) && count == 0) {
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                }
                break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @Override
    protected List<Fragment> createFragments() {
        List<Fragment> fragments = new ArrayList<>();

        // Both panes get the same extras, so the list and the details start from the same job and
        // asset.
        JobAssetsFragment list = new JobAssetsFragment();
        list.setArguments(getIntent().getExtras());
        fragments.add(list);

        AssetJobDetailsFragment detail = new AssetJobDetailsFragment();
        detail.setArguments(getIntent().getExtras());
        fragments.add(detail);
        return fragments;
    }
}
