/*
 * Shows one job asset's tasks as a dual-pane pair: AssetJobDetailsFragment and JobTaskFragment,
 * both built from the launching intent's extras. Task views go to the right pane, or to a new
 * instance of this activity when there is one pane. Removing an asset or an accomplished record
 * sets RESULT_OK and finishes, which makes JobActivity's request-code-75 handler recount assets. A
 * result with request code 21 carries custom field declaration uuids, a task and an accomplished
 * record, which saveCustomFields merges into the stored record.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JobAssetTasksActivity extends FADualPaneActivity {
    /**
     * Reference to this activity, passed to requestSyncWithMode; initActivityState sets it again.
     */
    Activity activity = this;

    private FAReceiver<AssetJobDetailsFragment.JobAssetTaskView> assetTaskReceiver = new FAReceiver<AssetJobDetailsFragment.JobAssetTaskView>() {
        @Override
        public void deliver(AssetJobDetailsFragment.JobAssetTaskView intent) {
            if (hasSecondaryPanel()) {
                JobTaskFragment jobTaskFragment = new JobTaskFragment();
                setRightFragment(jobTaskFragment, intent);
            } else {
                // With one pane, the task view opens another instance of this same activity.
                intent.launch(JobAssetTasksActivity.this, JobAssetTasksActivity.class);
            }
        }
    };

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(AssetJobDetailsFragment.JobAssetTaskView.class, assetTaskReceiver);

        registerReceiver(AssetJobDetailsFragment.AssetRemoved.class, new FAReceiver<AssetJobDetailsFragment.AssetRemoved>() {
            @Override
            public void deliver(AssetJobDetailsFragment.AssetRemoved event) {
                requestSyncWithMode(activity, 3);
                // RESULT_OK lets the caller's handler for request code 75 react to the removal.
                setResult(RESULT_OK);
                finish();
            }
        });

        registerReceiver(JobTaskFragment.AccomplishedRemoved.class, new FAReceiver<JobTaskFragment.AccomplishedRemoved>() {
            @Override
            public void deliver(JobTaskFragment.AccomplishedRemoved event) {
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    @Override
    protected void initActivityState(Bundle savedInstanceState) {
        activity = this;
    }

    /**
     * Builds the new custom field list in the order of the task type's declarations. A declaration
     * that already has an instance keeps it; one listed in instances gets a fresh instance; any
     * other is left out. Example: declarations A, B, C, an existing A and instances [B] give [A,
     * B], and C is omitted. Stored instances whose declaration is not in the map are dropped.
     */
    private void saveCustomFields(ArrayList<String> instances, Task task, Accomplished acc) {

        try {

            // Reload the accomplished record from the store before updating it
            Accomplished accomplishedProper = FaDataStores.getInstance().accomplishedStore.get(acc.getUuid());

            // Declarations are looked up by the task's type name, and the same name is used to
            // parse the stored instances.
            CustomFieldDeclarationMap declarationMap = Entities.getInstance().getCustomFieldDeclarations(task.getTypeName());
            Hashtable<String, CustomFieldInstance>  ht = new Hashtable<String, CustomFieldInstance>();
            List<CustomFieldInstance> list = CustomFieldUtils.parseInstancesForType(task.getTypeName(), accomplishedProper.getCustomFields());
            for(CustomFieldInstance i : list) {
                // Instances are keyed by declaration ref; if two share a ref, the later one wins.
                ht.put(i.getDeclarationRef(), i);
            }

            JSONArray array = new JSONArray();
            for (Map.Entry<String, CustomFieldDeclaration> i : declarationMap.entrySet()) {
                if (ht.containsKey(i.getKey())) {
                    CustomFieldInstance ins = ht.get(i.getKey());
                    array.put(ins.toJson(i.getValue()));
                }
                else if (instances.contains(i.getKey())) {
                    CustomFieldInstance it = i.getValue().toCustomFieldInstance(declarationMap);
                    array.put(it.toJson(i.getValue()));
                }
            }

            // The whole custom field array is replaced before the save, not merged field by field.
            accomplishedProper.setCustomFields(array);

            FaDataStores.getInstance().accomplishedStore.save(accomplishedProper);

        } catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException ex) {

            // Tell the user the custom fields could not be saved and report the failure
            Toast.makeText(this, R.string.instance_cannot_save, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(ex);
            Log.e("Ixsatra", ex.getMessage());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results return before the switch, so the superclass never sees them.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode ) {
            case 21:
                ArrayList<String> instances = data.getStringArrayListExtra("custom_field_declaration_uuids");

                Task fatask = data.getParcelableExtra("task");

                Accomplished acc = data.getParcelableExtra("acc");

                // Only a missing uuid list stops the save; the task and accomplished extras are
                // used as received.
                if (instances == null)
                    return;

                this.saveCustomFields(instances, fatask, acc);

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected List<Fragment> createFragments() {
        // Both fragments get the same launching intent's extras as their arguments.
        List<Fragment> fragments = new ArrayList<Fragment>();
        Fragment fragment = new AssetJobDetailsFragment();
        fragment.setArguments(getIntent().getExtras());
        fragments.add(fragment);
        fragment = new JobTaskFragment();
        fragment.setArguments(getIntent().getExtras());
        fragments.add(fragment);
        return fragments;
    }

    @Override
    protected boolean isTimeIconEnabled() {
        return true;
    }

}
