/*
 * Searchable list of tasks and task groups, used either for browsing or, when the "pickMode"
 * argument is set, for picking one for a job. A TaskCellGenerator queries the stores with the
 * current search text, counts the results, and emits a tip cell, a header, task rows (or a
 * disabled cell when tasks are hidden) and then group rows. Row clicks broadcast TaskPicked or
 * TaskGroupPicked in pick mode, and otherwise TaskSelected or TaskGroupSelected after a VIEW
 * permission check. New tasks are created through TaskFormActivity with request code 22, and the
 * result is queued as TaskPicked or TaskCreated depending on the mode.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TaskGroup;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.TaskGroupRowCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TwoColumnCell;
import com.ixsatra.app.ui.cells.TwoColumnHeaderCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.ParamUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class TasksFragment extends FASearchListFragment {
	//
	//  Intents
	//
	
	/** Launches this screen to pick a Task or TaskGroup for a Job, with an asset. */
	public static class TaskPickForAsset extends FAINTENT {
		public TaskPickForAsset() {}
		
		/**
		 * Besides pick mode and groups, sets "with_asset", which hides the new-task menu item and
		 * switches the tip text to the asset tip.
		 */
		public TaskPickForAsset(Job job) {
			putExtra("job_uuid", Job.uuidOf(job));
			putExtra("pickMode", true);
			putExtra("pick_taskgroups", true);
			putExtra("with_asset", true);
		}
	}
	
	/** Launches this screen to pick a Task belonging to a Job, and will return a TaskGroup if one is chosen. */
	public static class TaskPickWithTaskGroups extends FAINTENT {
		public TaskPickWithTaskGroups() {}
		
		/**
		 * Same as TaskPickForAsset but without "with_asset", so the new-task menu item stays
		 * available.
		 */
		public TaskPickWithTaskGroups(final Job job) {
			putExtra("job_uuid", Job.uuidOf(job));
			putExtra("pickMode", true);
			putExtra("pick_taskgroups", true);
		}
	}
	
	/** Launches this screen to pick a Task without TaskGroups. */
	public static class TaskPickNoTaskGroups extends FAINTENT {}
	
	/** Sent from this screen when a Task is picked. */
	public static class TaskPicked extends FAINTENT {
		public TaskPicked() {}
		public TaskPicked(Task task) { putExtra("task", task); }
		public Task getTask() { return getParcelableExtra("task"); }
	}
	
	/** Sent from this screen when a TaskGroup is picked. */
	public static class TaskGroupPicked extends FAINTENT {
		public TaskGroupPicked() {}
		public TaskGroupPicked(TaskGroup taskGroup) { putExtra("taskgroup", taskGroup); }
		public TaskGroup getTaskGroup() { return getParcelableExtra("taskgroup"); }
	}
	
	/** Sent from this screen when a Task is selected. */
	public static class TaskSelected extends FAINTENT {
		public TaskSelected() {}
		public TaskSelected(Task task) { putExtra("task", task); }
		public Task getTask() { return getParcelableExtra("task"); }
	}
	
	/** Sent from this screen when a TaskGroup is selected. */
	public static class TaskGroupSelected extends FAINTENT {
		public TaskGroupSelected() {}
		public TaskGroupSelected(TaskGroup taskGroup) { putExtra("taskgroup", taskGroup); }
	}
	
	//
	//  Event listeners
	//
	
	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();
		
		// Creating a task from this list is not offered when picking with an asset.
		if (!withAsset) {
			registerMenuItem(FAMenuItem.NEW_TASK, new FAReceiver<FAMenuItem.MenuActionTaskNew>() {
				@Override
				public void deliver(final FAMenuItem.MenuActionTaskNew intent) {
					// Without CREATE permission on Task, a popup is shown instead of the form;
					// request code 22 must match the case in onActivityResult.
					if (Entities.getInstance().hasPermission("Task", Entities.Permissions.CREATE, true)) {
						intent.launchFromFragment(TasksFragment.this, TaskFormActivity.class, 22);
					} else {
						new Popup(R.array.required_permissions).broadcast();
					}
				}
			});
		}
		
		registerIntent(TaskGroupSelected.class, new FAReceiver<TaskGroupSelected>() {
			@Override
			public void deliver(final TaskGroupSelected intent) {
				// In this fragment, selecting a group only shows a popup; no group detail is
				// opened.
				new Popup(R.array.task_group_selected).broadcast();
			}
		});
		
		registerIntent(TaskSelected.class, new FAReceiver<TaskSelected>() {
			@Override
			public void deliver(final TaskSelected intent) {
				task = intent.getTask();
				
				refreshCells();
			}
		});
		
		registerIntent(TaskFormFragment.TaskCreated.class, new FAReceiver<TaskFormFragment.TaskCreated>() {
			@Override
			public void deliver(final TaskFormFragment.TaskCreated intent) {
				// Unlike TaskSelected, the created task is also handed over as pending data, just
				// as initFromArguments does with a task argument.
				task = intent.getTask();
				
				setPendingDataAndRefresh(task);
			}
		});
	}
	
	//
	//  Data fields
	//
	
	private boolean pickMode;
	/**
	 * Set only in pick mode; in browse mode it stays null and the workflow permission checks are
	 * not used.
	 */
	private Job job;
	private boolean withAsset;
	private boolean pickTaskGroups;
	private Task task;
	private TaskGroup taskGroup;
	
	//
	//  Basics
	//
	
	@Override
	protected void initFromArguments(final Bundle arguments) {
		// The job and "with_asset" are read only in pick mode, so a browse-mode launch leaves job
		// null and withAsset false whatever the bundle holds.
		pickMode = arguments.getBoolean("pickMode", false);

		if (pickMode) {
			job = ParamUtils.getJobFromBundle(arguments);
			withAsset = arguments.getBoolean("with_asset", false);
		}

		pickTaskGroups = arguments.getBoolean("pick_taskgroups", false);
		
		task = arguments.getParcelable("task");
		taskGroup = arguments.getParcelable("taskgroup");
		
		// A task argument takes precedence over a task group argument for the pending data.
		if (task != null) {
			setPendingData(task);
		} else if (taskGroup != null) {
			setPendingData(taskGroup);
		}
	}
	
	@Override
	protected String getTitle() {
		if (pickMode) {
			// The pick title mentions groups only when groups will actually be listed.
			return getString(canShowTaskGroups() ? R.string.pick_task_or_group_title : R.string.pick_task_title);
		} else {
			return getString(R.string.tasks_title);
		}
	}
	
	@Override
	protected void saveEditors() {}
	
	//
	//  Cells
	//

	/**
	 * Determines whether task groups should be added to the list.
	 * 
	 * @return     true if task groups should be added to the list
	 */
	private boolean canShowTaskGroups() {
		if (pickMode) {
			// In pick mode both the "pick_taskgroups" flag and the job's workflow permission are
			// needed; in browse mode only the TaskGroup LIST permission counts.
			return pickTaskGroups && FAWorkflowPermissions.canAddTaskGroups(job);
		} else {
			return Entities.getInstance().hasPermission("TaskGroup", Entities.Permissions.LIST, true);
		}
	}

	/**
	 * Determines whether tasks should be added to the list.
	 * 
	 * @return     true if tasks should be added to the list
	 */
	private boolean canShowTasks() {
		if (pickMode) {
			// Pick mode asks the job's workflow whether tasks can be added; browse mode needs the
			// Task LIST permission.
			return FAWorkflowPermissions.canAddTasks(job);
		} else {
			return Entities.getInstance().hasPermission("Task", Entities.Permissions.LIST, true);
		}
	}

	/**
	 * resetCells opens the iterators and counts their results, generateCells then reads them to
	 * build the rows, countCells predicts how many cells that produces, getStartPosition finds a
	 * row's index, and clearCells closes the iterators.
	 */
	private class TaskCellGenerator extends FAFragment.CellGenerator {
		//
		//  Fields
		//
		private IResultIterator<Task> taskIterator;
		private IResultIterator<TaskGroup> taskGroupIterator;
		private int taskCount;
		private int taskGroupCount;

		private boolean hasResults() {
			return taskCount + taskGroupCount > 0;
		}
		
		@Override
		protected void resetCells() {
			boolean showTasks = canShowTasks();
			boolean showTaskGroups = canShowTaskGroups();
			String query = getSearchQuery();
			// A blank query lists everything; any other text goes through the store's search.
			boolean isBlankSearch = StringUtils.isBlank(query);

			if (showTasks) {
				if (isBlankSearch) {
					taskIterator = dataStores.taskStore.getAll();
				} else {
					taskIterator = dataStores.taskStore.searchTasks(query);
				}
				// Counts are taken only for the kinds being shown, so a hidden kind adds nothing
				// to the totals used by countCells and the tip.
				taskCount += taskIterator.getCount();
			}

			if (showTaskGroups) {
				if (isBlankSearch) {
					taskGroupIterator = dataStores.taskGroupStore.getAll();
				} else {
					taskGroupIterator = dataStores.taskGroupStore.searchTaskGroups(query);
				}
				taskGroupCount += taskGroupIterator.getCount();
			}

			hideProgress();
		}

		@Override
		protected void generateCells() throws CellBuildException {
			TipCell tipCell = new TipCell();
			// With an asset the fixed asset tip is used; otherwise the tip shows counts, groups
			// first then tasks, e.g. 3 groups and 5 tasks format with (3, 5).
			tipCell.text =
				withAsset ? getResources().getString(R.string.tasks_with_asset_tip)
				: (canShowTaskGroups() ?
					getResources().getString(R.string.tasks_groups_count_tip, taskGroupCount, taskCount)
					: getResources().getString(R.string.tasks_count_tip, taskCount));
			addCell(tipCell);

			boolean showTasks = canShowTasks();
			boolean showTaskGroups = canShowTaskGroups();

			// The header is added only when there is at least one task or group, which is why
			// countCells and getStartPosition depend on hasResults.
			if (hasResults()) {
				TwoColumnHeaderCell headerCell = new TwoColumnHeaderCell();
				headerCell.title = getString(R.string.tasks_header);
				addCell(headerCell);
			}

			if (showTasks) {
				Task t;
				TwoColumnCell cell;

				while (taskIterator.hasNext()) {
					t = taskIterator.next();

					cell = new TwoColumnCell();
					cell.title = t.getName();
					cell.detail = t.getDescription();
					cell.tag = t;
					// A row is shown as selected only on a dual-pane tablet and only for the
					// currently selected task.
					cell.selected = isDualPaneTablet() && t.equals(task);
					cell.clickListener = taskClickListener;

					addCell(cell);
				}
			} else {
				// When tasks may not be shown, one disabled cell takes the place of all task rows.
				addCell(new DisabledContentCell());
			}

			if (showTaskGroups) {
				TaskGroup tg;
				TaskGroupRowCell cell;

				while (taskGroupIterator.hasNext()) {
					tg = taskGroupIterator.next();

					cell = new TaskGroupRowCell();
					cell.group = tg;
					cell.clickListener = taskGroupClickListener;

					addCell(cell);
				}
			}
		}

		@Override
		protected int countCells() {
			boolean showTasks = canShowTasks();

			// Counts the tip, the header when there are results, and the disabled cell when tasks
			// are hidden, plus one row per result; e.g. 5 tasks and 2 groups with tasks shown
			// gives 2 + 7 = 9.
			int count = hasResults() ? 2 : 1;
			if (!showTasks) {
				count += 1;
			}
			return count + taskCount + taskGroupCount;
		}

		@Override
		protected int getStartPosition(Object data) {
			// Indexes follow generateCells: the tip is at 0, the header at 1, and the first task
			// at 2; with no results there is nothing to locate.
			if (!hasResults()) {
				return -1;
			}

			int position = 0;
			if (taskIterator != null) {
				while (taskIterator.hasNext()) {
					if (taskIterator.next().equals(data)) {
						// Rewinding after each scan leaves the iterators at their start, so
						// generateCells still sees every row.
						taskIterator.rewind();
						// E.g. a match on the third task gives position 2, so index 4.
						return position + 2;
					}
					position += 1;
				}

				taskIterator.rewind();
			}

			// Group positions continue after all tasks; e.g. with 5 tasks, the second group gives
			// position 6 and index 8, right after the 5 task rows at 2 to 6 and the first group at
			// 7.
			if (canShowTaskGroups() && taskGroupIterator != null) {
				while (taskGroupIterator.hasNext()) {
					if (taskGroupIterator.next().equals(data)) {
						taskGroupIterator.rewind();
						// The disabled cell sits before the groups when tasks are hidden.
						return position + (canShowTasks() ? 2 : 3);
					}
					position += 1;
				}

				taskGroupIterator.rewind();
				return -1;
			}

			return -1;
		}

		@Override
		protected void clearCells() {
			// Either iterator stays null if its kind was not shown, so each is closed only when it
			// was opened.
			if (taskIterator != null) {
				taskIterator.close();
			}

			if (taskGroupIterator != null) {
				taskGroupIterator.close();
			}
		}
	}

	@Override
	protected FAFragment.CellGenerator createCellGenerator() {
		return new TaskCellGenerator();
	}

	@Override
	protected void populateCells(List<Cell> cells) {
		// The list rows come from the cell generator, so this only empties the list.
		cells.clear();
	}
	
	//
	//  Results
	//
	
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 22:
				// The created task arrives in the "task" extra; in pick mode it is treated as
				// picked, otherwise it is announced as created, and in both cases it is queued
				// instead of being broadcast directly.
				Task task = data.getParcelableExtra("task");
				
				if (pickMode) {
					queueIntent(new TaskPicked(task));
				} else {
					queueIntent(new TaskFormFragment.TaskCreated(task));
				}
				break;
				
			default:
				// Request codes other than 22 go to the base class; results other than RESULT_OK
				// are ignored.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
	
	//
	//  Interaction
	//
	
	private View.OnClickListener taskClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// The view belongs to a task row built in generateCells, whose tag holds the Task.
			TwoColumnCell.TwoColumnCellView cellView = (TwoColumnCell.TwoColumnCellView) v;
			TwoColumnCell cell = (TwoColumnCell) cellView.getCell();
			Task task = (Task) cell.tag;
			
			if (pickMode) {
				// Picking skips the VIEW permission check that browsing requires.
				new TaskPicked(task).broadcast();
			} else if (!Entities.getInstance().hasPermission("Task", Entities.Permissions.VIEW, true)) {
				new Popup(R.array.required_permissions).broadcast();
			} else {
				new TaskSelected(task).broadcast();
			}
		}
	};
	
	private View.OnClickListener taskGroupClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			TaskGroupRowCell.TaskGroupRowCellView cellView = (TaskGroupRowCell.TaskGroupRowCellView) v;
			TaskGroupRowCell cell = (TaskGroupRowCell) cellView.getCell();
			// The group comes straight from the row's cell; as with tasks, pick mode skips the
			// VIEW permission check.
			TaskGroup tg = cell.group;
			
			if (pickMode) {
				new TaskGroupPicked(tg).broadcast();
			} else if (!Entities.getInstance().hasPermission("TaskGroup", Entities.Permissions.VIEW, true)) {
				new Popup(R.array.required_permissions).broadcast();
			} else {
				new TaskGroupSelected(tg).broadcast();
			}
		}
	};
}
