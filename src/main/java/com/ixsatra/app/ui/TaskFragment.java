/*
 * Shows one task's details and the items associated with it as a list of cells. The task comes
 * from the "task" argument or from TaskSelected and TaskCreated events, and each refreshCells
 * rebuilds the list through populateCells, which reloads the task from the task store first.
 * Picking items launches ItemsAssociateActivity with request code 31, and onActivityResult creates
 * one associate per returned item uuid. If the task cannot be loaded, a not-found message cell is
 * shown and a back press is posted so the screen closes.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Associate;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormTaskItemCell;
import com.ixsatra.app.ui.cells.ItemsHeaderCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TaskViewCell;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

import java.util.List;

public class TaskFragment extends FAListFragment {
	//
	//  Intents
	//
	
	public static class AssociateDelete extends FAINTENT {
		public AssociateDelete() {}
		/**
		 * Carries the associate to remove under the "associate" extra; the receiver registered
		 * below deletes it from the associate store and rebuilds the cells.
		 */
		public AssociateDelete(Associate associate) { putExtra("associate", associate); }
		public Associate getAssociate() { return getParcelableExtra("associate"); }
	}
	
	//
	//  Event listeners
	//
	
	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();
		
		// A selected or newly created task replaces the shown one, and refreshCells rebuilds the
		// list, which reloads that task from the store by uuid.
		registerIntent(TasksFragment.TaskSelected.class, new FAReceiver<TasksFragment.TaskSelected>() {
			@Override
			public void deliver(final TasksFragment.TaskSelected intent) {
				task = intent.getTask();
				
				refreshCells();
			}
		});
		
		registerIntent(TaskFormFragment.TaskCreated.class, new FAReceiver<TaskFormFragment.TaskCreated>() {
			@Override
			public void deliver(final TaskFormFragment.TaskCreated intent) {
				task = intent.getTask();
				
				refreshCells();
			}
		});
		
		registerIntent(TaskFormFragment.TaskEdit.class, new FAReceiver<TaskFormFragment.TaskEdit>() {
			@Override
			public void deliver(final TaskFormFragment.TaskEdit intent) {
				// Editing is handled by opening TaskFormActivity with the received intent rather
				// than in this fragment.
				intent.launch(getFaActivity(), TaskFormActivity.class);
			}
		});
		
		registerIntent(ItemsFragment.ItemPick.class, new FAReceiver<ItemsFragment.ItemPick>() {
			@Override
			public void deliver(final ItemsFragment.ItemPick intent) {
				// Request code 31 must match the case handled in onActivityResult, where the
				// picked item uuids are turned into associates.
				intent.launchFromFragment(TaskFragment.this, ItemsAssociateActivity.class, 31);
			}
		});
		
		registerIntent(AssociateDelete.class, new FAReceiver<AssociateDelete>() {
			@Override
			public void deliver(final AssociateDelete intent) {
				dataStores.associateStore.delete(intent.getAssociate());
				refreshCells();
			}
		});
	}
	
	//
	//  Data fields
	//
	
	private Task task = null;
	
	//
	//  Basics
	//
	
	@Override
	protected void initFromArguments(final Bundle arguments) {
		// Stays null when the arguments hold no "task"; populateCells then shows the not-found
		// message and leaves the screen.
		task = arguments.getParcelable("task");
	}
	
	@Override
	protected String getTitle() {
		// Falls back to a fixed title until a task has been set.
		return (task == null) ? "Task" : task.getName();
	}
	
	@Override
	protected void saveEditors() {}
	
	//
	//  Cells
	//
	
	private void goBackLater() {
		// Posts the back press to the main thread's queue.
		new Handler(getActivity().getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The post runs after the current cell population has finished, and by then the
				// fragment may no longer be attached, so the activity is checked before pressing
				// back.
				if (getFaActivity() != null) {
					getFaActivity().onBackPressed();
				}
			}
		});
	}

	/**
	 * Adds the cell for viewing the task's details.
	 */
	private void addTaskCell(final List<Cell> cells) {
		TaskViewCell cell = new TaskViewCell();
		cell.task = task;
		cells.add(cell);
	}

	/**
	 * Adds the cell for viewing the task's items.
	 */
	private void addAssociateCells(final List<Cell> cells) {
		// The header cell always comes first, followed by one FormTaskItemCell per associate of
		// this task.
		ItemsHeaderCell cell = new ItemsHeaderCell();
		cell.task = task;
		cell.isExpanded = true;
		cells.add(cell);

		IResultIterator<Associate> iter = dataStores.associateStore.queryByTask(task.getUuid());

		while (iter.hasNext()) {
			Associate a = iter.next();

			FormTaskItemCell ca = new FormTaskItemCell();
			// Each associate points to its item by product ref, so the item is looked up in the
			// item store for display alongside the associate.
			ca.item = dataStores.itemStore.get(a.getProductRef());
			ca.associate = a;
			ca.task = task;
			cells.add(ca);
		}

		// Closes the iterator once every associate has been turned into a cell.
		iter.close();
	}

	@Override
	protected void populateCells(final List<Cell> cells) {
		cells.clear();
		// The previous task is kept locally so its uuid can be used to reload it; if the store no
		// longer holds that task, the field becomes null and the not-found branch is taken.
		Task task = this.task;
	
		if (task != null) {
			this.task = dataStores.taskStore.get(task.getUuid());
		}
	
		if (this.task == null) {
			cells.add(new SimpleMessageCell(R.string.task_not_found));
			goBackLater();
		} else {
			addTaskCell(cells);
			addAssociateCells(cells);
		}
	}
	
	//
	//  Results
	//

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 31:
				// Every uuid in "item_uuids" is looked up in the item store and linked to the
				// current task as a new associate.
				List<String> uuids = data.getStringArrayListExtra("item_uuids");
				
				for (String uuid : uuids) {
					dataStores.associateStore.createAssociate(dataStores.itemStore.get(uuid), task);
				}
				break;
				
			default:
				// Other request codes go to the base class; results other than RESULT_OK are
				// ignored for every request code.
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}
}
