/*
 * Creates or edits one Task through a single FormTaskDetailsInputCell kept in an auto-save
 * container. initFromArguments picks EDIT_TASK when a "task" argument is present and NEW_TASK
 * otherwise, and builds the cell from that task. A save event from the cell validates the input
 * and rejects a name another task already uses. It then creates or updates the task in the store
 * and broadcasts TaskCreated or TaskEdited. A delete event asks the store, then requests
 * confirmation through a popup whose answer returns in onActivityResult, where a confirmed delete
 * queues TaskDeleted for the host activity.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.FormTaskDetailsInputCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.Popup;

import java.math.BigDecimal;
import java.util.List;

import unnamed.CellBuildException;

public class TaskFormFragment extends FANormalFragment {
	private Task task = null;
	private TaskFormMode mode;
	/**
	 * Handed to setAutoSaveContainer in the constructor; because the cell lives here, repeated
	 * initFromArguments calls keep the same cell.
	 */
	private final TaskFormContainer container;

	public TaskFormFragment() {
		container = new TaskFormContainer();
		setAutoSaveContainer(container);
	}

	private static class TaskFormContainer extends AutoSaveContainer {
		private FormTaskDetailsInputCell detailsCell;
	}

	/**
	 * Returns true only when a task is held and the store reports the delete succeeded; the field
	 * is then cleared so the title falls back.
	 */
	private boolean clearTaskIfDeleted() {
		if (task != null) {
			if (dataStores.taskStore.delete(task)) {
				//we've deleted our task, clear the reference
				task = null;
				return true;
			}
		}

		return false;
	}

	/**
	 * With no task yet, a new one is created; otherwise the held task is updated in place and
	 * saved, with billable stored through setTaxable. Null descriptions become empty strings. A
	 * failed update returns null; the create path returns whatever createTask gives.
	 */
	private Task saveTask(String name, String desc, BigDecimal unitPrice, BigDecimal unitCost, boolean billable, int taxCode1, int taxCode2) {
		if (task == null) {
			return dataStores.taskStore.createTask(name, desc == null ? "" : desc, false, unitPrice, unitCost, billable, taxCode1, taxCode2, null);
		} else {
			task.setName(name);
			task.setDescription(desc != null ? desc : "");
			task.setUnitPrice(unitPrice);
			task.setUnitCost(unitCost);
			task.setTaxable(billable);
			task.setTaxIndex1(taxCode1);
			task.setTaxIndex2(taxCode2);

			return dataStores.taskStore.save(task) ? task : null;
		}
	}

	private class TaskFormCellGenerator extends CellGenerator {
		@Override
		protected void resetCells() {
		}

		@Override
		protected void generateCells() throws CellBuildException {
			// The only cell, matching the count of 1 reported by countCells.
			addCell(container.detailsCell);
		}

		@Override
		protected int countCells() {
			return 1;
		}

		@Override
		protected void clearCells() {
		}
	}

	@Override
	protected CellGenerator createCellGenerator() {
		return new TaskFormCellGenerator();
	}

	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();

		registerIntent(FormTaskDetailsInputCell.TaskDetailsSave.class, new FAReceiver<FormTaskDetailsInputCell.TaskDetailsSave>() {
			@Override
			public void deliver(FormTaskDetailsInputCell.TaskDetailsSave event) {
				//if the contents of this form are invalid, return to allow the user's corrections
				FormTaskDetailsInputCell detailsCell = container.detailsCell;
				if (!detailsCell.validate(getFaActivity())) {
					return;
				}

				String name = container.detailsCell.getName();

				boolean taskNameIsUnique = true;

				if (mode != TaskFormMode.EDIT_TASK || !task.getName().equals(name)) {
					// either a) we're creating a new item, or b) we're edting an item and changing its name.
					// Either way we need to check if an item with this name already exists.
					if (dataStores.taskStore.existsByColumn("name", name)) {
						Popup notUnique = new Popup(R.array.task_name_not_unique);
						notUnique.broadcast();

						taskNameIsUnique = false;
						return;
					}
				}

				if (taskNameIsUnique) {
					String desc = container.detailsCell.getDescription();
					BigDecimal unitPrice = container.detailsCell.getUnitPrice();

					BigDecimal unitCost = container.detailsCell.getUnitCost();
					boolean billable = container.detailsCell.isBillable();
					int taxCode1 = container.detailsCell.getTaxCode1();
					int taxCode2 = container.detailsCell.getTaxCode2();

					Task tr = saveTask(name, desc, unitPrice, unitCost, billable, taxCode1, taxCode2);

					// A null result means the store did not save; the popup is shown and no event
					// is broadcast, so the form stays open.
					if (tr == null) {
						Popup errorPopup = new Popup(R.array.task_save_failed);
						errorPopup.broadcast();
						return;

					} else {
						// Holding the created task means a second save from this form updates it
						// instead of creating another.
						task = tr;
					}
				}

				// The mode is fixed at init, so a form opened for a new task keeps reporting
				// TaskCreated even on later saves.
				if (mode == TaskFormMode.NEW_TASK) {
					new TaskCreated(task).broadcast();
				} else {
					new TaskEdited(task).broadcast();
				}
			}
		});

		registerIntent(FormTaskDetailsInputCell.TaskDetailsDelete.class, new FAReceiver<FormTaskDetailsInputCell.TaskDetailsDelete>() {
			@Override
			public void deliver(FormTaskDetailsInputCell.TaskDetailsDelete event) {
				// A task the store refuses to delete gets an explanation popup and no
				// confirmation.
				if (!dataStores.taskStore.isDeletable(task)) {
					Popup p = new Popup(R.array.task_cannot_delete);
					p.broadcast();
				} else {
					// request code 35 identifies the delete confirmation in onActivityResult
					Popup dc = new Popup(R.array.task_delete_confirm);
					dc.showPopupFromFragment(TaskFormFragment.this, 35);
				}
			}
		});
	}

	@Override
	protected void initFromArguments(Bundle args) {
		// A parcelable "task" switches the form to EDIT_TASK. The cell is built only once,
		// starting from that task, or from null for a new one.
		task = args.getParcelable("task");

		if (task != null) {
			mode = TaskFormMode.EDIT_TASK;
		} else {
			mode = TaskFormMode.NEW_TASK;
		}

		if (container.detailsCell == null) {
			container.detailsCell = new FormTaskDetailsInputCell(this.task);
		}

	}

	@Override
	protected void populateCells(List<Cell> cells) {
		cells.clear();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than OK go straight to the superclass.
		if (resultCode != Activity.RESULT_OK) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}

		switch (requestCode) {
		case 35:
			// delete confirmation popup
			boolean confirmed = data.getBooleanExtra("alert_positive_action", false);

			// A missing alert_positive_action extra counts as declined.
			if (confirmed) {
				if (clearTaskIfDeleted()) {
					// Queued only when the store delete succeeded; TaskFormActivity's receiver
					// then finishes with RESULT_OK.
					queueIntent(new TaskDeleted());
				}
			}

			break;

		default:
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Puts the task under "task", the same key initFromArguments reads.
	 */
	public static class TaskEdit extends FAINTENT {

		public TaskEdit() {
		}

		public TaskEdit(Task t) {
			putExtra("task", t);
		}

	}

	/**
	 * getTask reads back the task stored under "task" by the one-argument constructor.
	 */
	public static class TaskCreated extends FAINTENT {
		public TaskCreated() {
		}

		public Task getTask() {
			return getParcelableExtra("task");
		}

		public TaskCreated(Task t) {
			putExtra("task", t);
		}
	}

	public static class TaskEdited extends FAINTENT {
		public TaskEdited() {
		}

		public TaskEdited(Task t) {
			putExtra("task", t);
		}
	}

	public static class TaskFormCanceled extends FAINTENT {
	}

	public static class TaskDeleted extends FAINTENT {
	}

	@Override
	protected String getTitle() {
		// An edit form whose task was cleared by clearTaskIfDeleted falls back to the fixed title.
		if (mode == TaskFormMode.EDIT_TASK) {
			if (task == null) {
				return "Task";
			} else {
				return task.getName();
			}
		} else {
			return getString(R.string.title_newtask);
		}
	}

	/**
	 * Set in initFromArguments and not changed when a new task is saved.
	 */
	private enum TaskFormMode {
		NEW_TASK, EDIT_TASK
	}

	@Override
	protected void saveEditors() {
	}
}
