/*
 * Lists the tasks of one job: a tip cell with the task count, then one cell per accomplished
 * record of the job. The arguments supply the job and an optional selected record, and the job's
 * dirty flag picks the temporary or regular variant of every store, including stores created
 * later. Receivers are registered only for a user on the job's crew. They offer clearing or
 * caching attachments and adding tasks, toggle a task's done state, and track the selection.
 * Results of the task picker (request 7) open a picked task in the detail pane, or stamp and query
 * a picked task group.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IAccomplishedDataStore;
import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.interfaces.ITaskGroupDataStore;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.data.stores.AccomplishedStoreFactory;
import com.ixsatra.app.data.stores.BindStoreFactory;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.data.stores.TaskGroupStoreFactory;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TaskListCell;
import com.ixsatra.app.ui.cells.TipCellWithButton;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ImageUtils;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.CellBuildException;

public class JobTasksFragment extends FAListFragment
{
    private static final String TAG = JobTasksFragment.class.getName();

    private IDataStore<Job> jobStore;
    private IAccomplishedDataStore<Accomplished> accomplishedStore;
    private ITaskGroupDataStore<TaskGroup> taskGroupStore;
    private IBindDataStore<Bind> bindStore;

    /**
     * Comes from the arguments and is updated by task-view events. Cells whose record uuid matches
     * it are marked selected.
     */
    private Accomplished selectedAccomplished;
    private Job job;

    /**
     * The back press is posted to the main looper so it runs after the current work. The activity
     * is checked again when the post runs, since the fragment may have detached by then.
     * getActivity() must be non-null at the time of the call.
     */
    private void goBackDeferred()
    {
        new Handler(getActivity().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                if (getFaActivity() != null)
                    getFaActivity().onBackPressed();
            }
        });
    }

    /**
     * With mediaTypes set, any record with at least one attachment returns true. With only image
     * set, some attachment must have a MIME type that ImageUtils treats as an image. When both
     * flags are false it returns false without querying the store.
     */
    private boolean hasCacheableAttachments(boolean mediaTypes, boolean image)
    {
        if (!(mediaTypes || image))
            return false;

        IResultIterator<Accomplished> result = null;
        try
        {
            // The store variant follows the job's dirty flag, and asset info is ignored because
            // only attachments are read. The finally block closes the iterator even on an early
            // true return.
            result = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty())
                    .getAllForJob(job.getUuid(), IAccomplishedDataStore.AssetInfoMode.IGNORE);

            while (result.hasNext())
            {
                Accomplished acc = result.next();
                List<Attachment> atts = Attachments.getAttachmentsFor(acc);

                if (atts.size() == 0)
                    continue;

                if (mediaTypes)
                    return true;

                if (image)
                {
                    for (Attachment att : atts)
                    {
                        if (ImageUtils.isImageMimeType(att.getMimeType()))
                            return true;
                    }
                }
            }
        }
        finally
        {
            if (result != null)
                result.close();
        }

        return false;
    }

    @Override
    protected void registerIntentReceivers()
    {
        super.registerIntentReceivers();

        // Only register these if the current user is on the job's crew
        if (job == null || (job.getCrewMap().get(settings.getUserUuid()) == null))
            return;

        // A job locked for the current user gets neither attachment item. Local files offer
        // clearing; otherwise caching is offered if any record has an attachment, since
        // mediaTypes=true makes the image check irrelevant.
        if (! job.isLockedForCurrentUser())
        {
            if (Attachments.hasLocalFiles(job))
                registerMenuItem(FAMenuItem.JOB_CLEAR_ATTACHMENTS,
                        createCleanCacheReceiver(job));
            else if (hasCacheableAttachments(true, true))
                registerMenuItem(FAMenuItem.JOB_CACHE_ATTACHMENTS,
                        createDownloadAllReceiver(job));
        }

        // This receiver exists only if a record was selected when receivers were registered. It
        // moves the highlight to the newly viewed task.
        if (selectedAccomplished != null)
            registerIntent(JobTaskFragment.JobTaskView.class,
                    new FAReceiver<JobTaskFragment.JobTaskView>()
            {
                @Override
                public void deliver(JobTaskFragment.JobTaskView intent)
                {
                    selectedAccomplished = intent.getAccomplished();
                    refreshCells();
                }
            });

        // Only the job's assignee or an assigned crew member gets the add-task item.
        if (job.isAssignedToCurrentUser() || job.isCrewMemberAssigned(settings.getUserUuid()))
        {
            registerMenuItem(FAMenuItem.NEW_TASK_PLUS,
                new FAReceiver<FAMenuItem.MenuActionTaskPlusNew>()
                {
                    @Override
                    public void deliver(FAMenuItem.MenuActionTaskPlusNew intent)
                    {
                        AnalyticSingleton.INSTANCE.logEvent(Actions.ADD_TASK_TO_JOB);

                        boolean canAddTasks = FAWorkflowPermissions.canAddTasks(job);
                        boolean canAddTaskGroups = FAWorkflowPermissions.canAddTaskGroups(job);

                        // Checks run in order: missing permissions, then a completed job; only
                        // then is the picker launched, with request code 7 handled in
                        // onActivityResult.
                        if ((!canAddTasks) && (!canAddTaskGroups))
                            new Popup(R.array.required_permissions).broadcast();
                        else if (job.isCompleted())
                            new Popup(R.array.tasks_job_completed).broadcast();
                        else
                            (new TasksFragment.TaskPickWithTaskGroups(job))
                                .launchFromFragment(JobTasksFragment.this, TaskPickWizardActivity.class, 7);
                    }
                });
        }

        registerIntent(TaskListCell.JobTaskComplete.class, new FAReceiver<TaskListCell.JobTaskComplete>()
        {
            @Override
            public void deliver(TaskListCell.JobTaskComplete intent)
            {
                IDataStore<Accomplished> store = AccomplishedStoreFactory.createAccomplishedStore(job.isDirty());
                Model m = intent.getAccomplished();

                if (m != null)
                {
                    // The record is fetched again by uuid, so the toggle flips the stored done
                    // state rather than the one held by the cell. After saving, Populate rebuilds
                    // the list.
                    Accomplished acc = store.get(m.getUuid());
                    acc.setDone(!acc.isDone());

                    if (acc.isDone())
                        AnalyticSingleton.INSTANCE.logTaskEvent(Actions.COMPLETE_TASK, job.getJobId(), acc.getTask().getName());
                    else
                        AnalyticSingleton.INSTANCE.logTaskEvent(Actions.UNDO_COMPLETE_TASK, job.getJobId(), acc.getTask().getName());

                    store.save(acc);

                    new Populate().broadcast();
                }
            }
        });
    }

    @Override
    protected void initFromArguments(Bundle bundle)
    {
        job = ParamUtils.getJobFromBundle(bundle);

        // Without a job the activity finishes and no stores are created, so the later code paths
        // check job for null.
        if (job == null)
        {
            getFaActivity().finish();
            return;
        }

        selectedAccomplished = bundle.getParcelable("acc");

        // All four stores share the same dirty flag, so reads and saves hit the same variant as
        // the job.
        boolean temporary = job.isDirty();
        accomplishedStore = AccomplishedStoreFactory.createAccomplishedStore(temporary);
        bindStore = BindStoreFactory.createBindStore(temporary);
        jobStore = JobStoreFactory.createJobStore(temporary);
        taskGroupStore = TaskGroupStoreFactory.createTaskGroupStore(temporary);
    }

    @Override
    protected String getTitle()
    {
        return "Tasks";
    }

    public boolean hasSelectedAccomplished()
    {
        return selectedAccomplished != null;
    }

    /**
     * Every attachment object in every task object of the group's JSON gets the same created_at,
     * in whole seconds; integer division truncates, so 5999 ms becomes 5. Entries that are not
     * objects are skipped. A JSON error is printed and the stamping stops.
     */
    protected void stampAttachmentsCreatedAt(TaskGroup tg) {
        try {
            JSONArray tasks = tg.getTasks();
            long currentTimestamp = new Date().getTime() / 1000;
            if (tasks != null) {
                int size = tasks.length();
                for (int i=0; i<size; i++) {
                    JSONObject jTask = tasks.optJSONObject(i);
                    if (jTask != null) {
                        JSONArray jAtts = jTask.optJSONArray("attachments");
                        if (jAtts != null) {
                            int attSize = jAtts.length();
                            for (int j=0; j<attSize; j++) {
                                JSONObject jAtt = jAtts.optJSONObject(j);
                                if (jAtt != null) {
                                    jAtt.put("created_at", currentTimestamp);
                                }
                            }
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void populateCells(List<Cell> c)
    {
        // With no job, the screen backs out later instead of building cells. Otherwise the list is
        // only cleared here, and the cell generator fills it.
        if (job == null) {
            goBackDeferred();
            return;
        }
        c.clear();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");

        switch (resultCode)
        {
            case Activity.RESULT_CANCELED:
                break;
            case Activity.RESULT_OK:
                switch (requestCode)
                {
                    case 7:
                    {
                        if (data.hasExtra("task"))
                        {
                            Task task = data.getParcelableExtra("task");
                            // The accomplished record created for the picked task is looked up by
                            // job and task.
                            Accomplished acc = accomplishedStore.getForJobTask(job, task);

                            LogentriesUtils.logAccomplished(acc, 0);

                            // Auto-assignment applies only to a crew member who is not the job's
                            // assignee and only when self-assigning tasks is enabled.
                            if (job.isCrewMemberAssigned(settings.getUserUuid()) &&
                                    (! job.isAssignedToCurrentUser()) &&
                                    FAWorkflowPermissions.isSelfAssignTasksEnabled(job.isQuote()))
                            {
                                acc.setAssigneeRef(settings.getUserUuid());
                                accomplishedStore.save(acc);
                            }

                            // The queued event opens the task in the detail pane through the
                            // activity's receiver, and moves the list highlight if that receiver
                            // is registered.
                            queueIntent(new JobTaskFragment.JobTaskView(job, acc, task));
                        }
                        else if (data.hasExtra("taskgroup"))
                        {
                            TaskGroup tg = data.getParcelableExtra("taskgroup");

                            try
                            {
                                // The timestamps are written before the store reads the group.
                                stampAttachmentsCreatedAt(tg);
                                List<Accomplished> accs = taskGroupStore.getAccomplishedForGroup(tg, job);

                                for (Accomplished acc : accs)
                                    LogentriesUtils.logAccomplished(acc, 0);
                            }
                            catch (Exceptions.TaskGroupInconsistencyException e)
                            {
                                // An inconsistent group produces a popup, and no records are
                                // logged.
                                queueIntent(new Popup(R.array.task_group_inconsistency));
                            }
                        }
                        break;
                    }
                    default:
                    {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                }
        }
    }

    @Override
    protected CellGenerator createCellGenerator()
    {
        return new TaskCellGenerator();
    }

    @Override
    protected void saveEditors()
    {
    }

    /**
     * resetCells refreshes the job and opens a cursor over its records, and countCells reports
     * that count plus one. generateCells consumes and closes the cursor, and clearCells closes it
     * only if generation did not.
     */
    private class TaskCellGenerator extends FAFragment.CellGenerator
    {
        private IResultIterator<Accomplished> accomplishedCursor;
        private int accomplishedCount;

        @Override
        protected void resetCells()
        {
            if (job == null)
                return;
            
            // Reload the job unless it is locked for the current user without crew state control.
            if ((job.isLockedForCurrentUser() == false) ||
                FAWorkflowPermissions.isCrewStateControlEnabled(job))
            {
                try {
                    // If the lookup throws, the previous job is kept; if it returns null, the
                    // check below stops the reset.
                    job = jobStore.findMatching(job);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            if (job == null)
                return;

            // Asset details are joined only when the user may list assets, and the same permission
            // controls the assignee fields below.
            accomplishedCursor = accomplishedStore.getAllForJob(job.getUuid(),
                    Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true) ? IAccomplishedDataStore.AssetInfoMode.JOIN : IAccomplishedDataStore.AssetInfoMode.IGNORE);
            accomplishedCount = accomplishedCursor.getCount();
        }

        @Override
        protected void generateCells() throws CellBuildException
        {
            if (job == null)
            {
                addCell(new SimpleMessageCell(R.string.no_current_job));
                return;
            }

            TipCellWithButton tip = new TipCellWithButton();
            // The plural string gets the count both to choose the form and as its format argument.
            if (accomplishedCount == 0)
                tip.text = getString(R.string.msg_no_tasks);
            else
                tip.text = getResources().getQuantityString(R.plurals.msg_tasks_plural, accomplishedCount, accomplishedCount);
            tip.buttonsHidden = true;

            addCell(tip);

            while (accomplishedCursor.hasNext())
            {
                Accomplished acc = accomplishedCursor.next();
                Task task = acc.getTask();

                TaskListCell cell = new TaskListCell();
                cell.job = job;
                cell.task = task;
                cell.accomplished = acc;

                if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true))
                {
                    // With asset list permission, the record's name and serial number fill the
                    // cell's assignee name fields.
                    cell.assigneeName = acc.getName();
                    cell.assigneeSurname = acc.getSerialNumber();
                }

                String assigneeRef = acc.getAssigneeRef();
                CrewMember member = null;

                if (assigneeRef != null)
                    member = job.getCrewMap().get(assigneeRef);

                // A task is flagged when its assignee is in the crew map but is not currently
                // assigned on the job.
                cell.flagged = member != null && (! job.isCrewMemberAssigned(assigneeRef));

                String me = FAApplication.getSettings().getUserUuid();

                // For the job's assignee a task locks when its crew member is done and not in
                // transit, or it belongs to another assigned crew member, or the job is completed.
                // Example: a task of a done, in-transit member stays unlocked.
                if (job.isAssignedToCurrentUser())
                {
                    if ((member != null && member.isDone() &&
                            !member.isInTransit()) ||
                        (member != null && !assigneeRef.equals(me) && job.isCrewMemberAssigned(assigneeRef)) ||
                        job.isCompleted())
                    {
                        cell.locked = true;
                    }
                }
                else
                {
                    // For any other user, task control unlocks only tasks assigned to that user
                    // who is also in the crew map. Without task control every task is locked.
                    if (FAWorkflowPermissions.isTaskControlEnabled(job))
                    {
                        if (member == null || (!assigneeRef.equals(me)))
                            cell.locked = true;
                    }
                    else
                    {
                        cell.locked = true;
                    }
                }

                // The product refs are gathered only to be counted. doneCount is the number of
                // binds and totalCount is the number of attachments; for example, 2 binds and 3
                // attachments give 2 of 3.
                List<String> usedItems = new ArrayList<>();

                IResultIterator<Bind> binds = bindStore.getBindsForItem(acc.getUuid());

                while (binds.hasNext())
                {
                    Bind b = binds.next();
                    usedItems.add(b.getProductRef());
                }

                binds.close();

                cell.doneCount = usedItems.size();
                cell.totalCount = Attachments.getAttachmentsFor(acc).size();

                usedItems.clear();

                addCell(cell);

                // Selection is set after the cell is added and is true only when a record is
                // selected and its uuid matches.
                cell.selected = hasSelectedAccomplished() &&
                        acc.getUuid().equals(selectedAccomplished.getUuid());
            }

            // Nulling the cursor after closing it keeps clearCells from closing it a second time.
            accomplishedCursor.close();
            accomplishedCursor = null;
        }

        @Override
        protected int countCells()
        {
            if (job == null)
                return 1;
            // Example: 4 records give 5 cells. Without a job the single count is the no-job
            // message cell.
            return accomplishedCount + 1;   // Add tip cell
        }

        @Override
        protected void clearCells()
        {
            if (accomplishedCursor != null)
            {
                accomplishedCursor.close();
                accomplishedCursor = null;
            }
        }
    }
}
