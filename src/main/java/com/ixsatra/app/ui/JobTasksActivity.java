/*
 * Shows one job's tasks in two panes: a task list and a task detail, which both get the activity's
 * launch extras as arguments. The job is read from the activity's state bundle and supplies the
 * title. Receivers replace the right pane when a task view is requested. They finish the activity
 * when an accomplished record is removed, syncing first if the event asks for it, and request a
 * mode-3 sync when an asset is removed. An OK result for request code 21 carries custom field
 * declaration refs, which are merged into the reloaded accomplished record and saved to the data
 * store.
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
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldDeclarationMap;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.ModelUtils;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class JobTasksActivity extends FADualPaneActivity
{
    /**
     * Holds this activity so the anonymous receivers below can pass it to the sync calls, because
     * inside those classes `this` is the receiver.
     */
    private FADualPaneActivity dualPaneActivity;

    /**
     * Set in initActivityState, and getTitleText dereferences it, so the bundle must supply a job
     * before the title is built.
     */
    private Job job;

    public JobTasksActivity()
    {
        dualPaneActivity = this;
    }

    @Override
    protected void registerEventReceivers()
    {
        super.registerEventReceivers();

        registerReceiver(JobTaskFragment.JobTaskView.class, jobTaskViewReceiver);
        registerReceiver(JobTaskFragment.AccomplishedRemoved.class, new FAReceiver<JobTaskFragment.AccomplishedRemoved>()
        {
            @Override
            public void deliver(JobTaskFragment.AccomplishedRemoved intent)
            {
                // The extra defaults to false, so a sync is requested only when the sender sets
                // it. The activity finishes in both cases.
                if (intent.getBooleanExtra("autosync", false))
                    requestSync(dualPaneActivity);
                finish();
            }
        });
        registerReceiver(AssetJobDetailsFragment.AssetRemoved.class, new FAReceiver<AssetJobDetailsFragment.AssetRemoved>()
        {
            @Override
            public void deliver(AssetJobDetailsFragment.AssetRemoved intent)
            {
                requestSyncWithMode(dualPaneActivity, 3);
            }
        });
    }

    @Override
    protected String getTitleText()
    {
        // For a quote job the quote format string is used. Either way the job id fills the format,
        // and the base title follows after a single space.
        return getString(job.isQuote() ? R.string.title_job_tasks_quote_format : R.string.title_job_tasks_format, job.getJobId()) + " " + super.getTitleText();
    }

    @Override
    protected void initActivityState(Bundle bundle)
    {
        job = ParamUtils.getJobFromBundle(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent)
    {
        // A canceled result is dropped without reaching the base class. A result code other than
        // OK or canceled matches no case and is ignored.
        switch (responseCode)
        {
            case Activity.RESULT_CANCELED:
                return;
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case 21:
                    {
                        ArrayList<String> updateFieldRefs = intent.getStringArrayListExtra("custom_field_declaration_uuids");
                        Task task = intent.getParcelableExtra("task");
                        Accomplished accomplished = intent.getParcelableExtra("acc");

                        // Without the refs list there is nothing to merge, so no save happens.
                        if (updateFieldRefs == null)
                            return;

                        saveCustomFieldValues(updateFieldRefs, task, accomplished);

                        break;
                    }
                    default:
                    {
                        // Request codes other than 21 are passed to the base class only when the
                        // result is OK.
                        super.onActivityResult(requestCode, responseCode, intent);
                    }
                }
        }
    }

    @Override
    protected boolean isTimeIconEnabled()
    {
        return true;
    }

    /**
     * Each task-view event replaces the right pane with a new JobTaskFragment built from that
     * event.
     */
    private FAReceiver<JobTaskFragment.JobTaskView> jobTaskViewReceiver = new FAReceiver<JobTaskFragment.JobTaskView>()
    {
        @Override
        public void deliver(JobTaskFragment.JobTaskView intent)
        {
            setRightFragment(new JobTaskFragment(), intent);
        }
    };

    @Override
    protected void onResume()
    {
        // A destroyed or finishing activity makes the required super call and is then closed.
        if (isDestroyed() || isFinishing())
        {
            super.onResume();
            finish();
            return;
        }

        super.onResume();
    }

    @Override
    protected List<Fragment> createFragments()
    {
        // Both fragments get the same launch extras bundle, added in the order list first, then
        // detail.
        List<Fragment> fragments = new ArrayList<>();
        Fragment fragment;

        fragment = new JobTasksFragment();
        fragment.setArguments(getIntent().getExtras());
        fragments.add(fragment);

        fragment = new JobTaskFragment();
        fragment.setArguments(getIntent().getExtras());
        fragments.add(fragment);

        return fragments;
    }

    private void saveCustomFieldValues(ArrayList<String> updateFieldRefs, Task task,
                                       Accomplished accomplished)
    {
        try
        {
            // The accomplished record is reloaded so the merge starts from the stored custom
            // fields rather than the copy parcelled into the result intent.
            accomplished = (Accomplished) ModelUtils.reloadModel(accomplished);

            CustomFieldDeclarationMap declarations =
                Entities.getInstance().getCustomFieldDeclarations(task.getTypeName());

            // Existing instances are indexed by declaration ref. If two instances share a ref, the
            // one parsed last is kept.
            Hashtable<String, CustomFieldInstance> currInstances = new Hashtable<>();
            List<CustomFieldInstance> instances =
                CustomFieldUtils.parseInstancesForType(task.getTypeName(), accomplished.getCustomFields());

            for (CustomFieldInstance instance : instances)
                currInstances.put(instance.getDeclarationRef(), instance);

            // Keep existing instances and add the newly updated fields, in declaration order
            JSONArray newInstances = new JSONArray();
            // The loop runs over the declarations, so an instance whose declaration is no longer
            // declared for the task type is dropped. An existing instance wins over an update ref.
            // Example: declarations A, B, C, an existing instance for A, and updated refs [C] give
            // [A as stored, a new C built from its declaration]; B is left out.
            for (Map.Entry<String, CustomFieldDeclaration> declaration : declarations.entrySet())
            {
                if (currInstances.containsKey(declaration.getKey()))
                     newInstances.put(currInstances.get(declaration.getKey()).toJson(declaration.getValue()));
                else if (updateFieldRefs.contains(declaration.getKey()))
                    newInstances.put(declaration.getValue().toCustomFieldInstance(declarations).toJson(declaration.getValue()));
            }

            accomplished.setCustomFields(newInstances);

            FaDataStores.getInstance().accomplishedStore.save(accomplished);
        }
        catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e)
        {
            // On a JSON or invalid-instance error nothing is saved. The user sees a toast, and the
            // exception is reported and logged.
            Toast.makeText(this, R.string.msg_error_updating_custom_fields, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(e);
            Log.e("Workforce", e.getMessage());
        }
    }
}
