/*
 * Shows one item of a task: a toggle for whether the item is used, its quantity, its part number
 * and at most one barcode-scannable custom field. Binding first resets the views, then shows the
 * bind if there is one, as a checked toggle with its quantity. It then either locks the toggle and
 * quantity or wires them to handlers. The toggle handler checks removal permission, job lock
 * ownership and paused state, in that order, undoing the toggle when a check fails. Otherwise it
 * broadcasts a bind-create request, or deletes the bind, asking first for archived items. Tapping
 * the row or the name opens the item's custom fields screen.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.JobItemCustomFieldsActivity;
import com.ixsatra.app.ui.JobTaskFragment;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.LogentriesUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cell that represents an Item (or Bind) in a Task
 */
public class TaskItemCell extends Cell {

	// e.g. "1.33", "0.50", "1.00"
	public static final DecimalFormat QUANTITY_FORMAT = new DecimalFormat("0.00");

	// Arguments
	/** Bind entity of this cell, null if Item has not been bound yet */
	public Bind bind;
	/** Item entity of this cell, unchecked if Bind is null, const otw */
	public Item item;
	/** Task of parent view of this cell */
	public Task task;
	/** Job of view hosting this cell */
	public Job job;
	/** Whether the check box and quantity of this cell are disabled */
	public boolean locked;
	/** Accomplished to which the bind belongs */
	public Accomplished accomplished;
	/**
	 * When true, the layout used is the one that includes the custom field row.
	 */
	public boolean hasExtraRow;
	public boolean showQuantity;

	@Override
	protected BackState getBackState() {
		// Locked cells get the non-clickable background.
		return locked ? BackState.CONTENT : BackState.CLICKABLE;
	}

	@Override
	public int getLayoutId() {
		return hasExtraRow ? R.layout.cell_item_task_with_custom_field :
			R.layout.cell_item_task;
	}

	// MARK: CellView

	public static class TaskItemCellView extends CellView<TaskItemCell> {

		private ToggleButton checkBox;
		/**
		 * Optional in the layout; when it is absent, the name view takes the tap instead.
		 */
		private View rowClickTarget;
		private TextView nameView;
		private TextView subtitleView;
		private TextView quantityView;
		private TextView customFieldLabelView;
		private TextView customFieldValueView;
		/**
		 * Visible only for archived items while item archival is enabled. The toggle handler later
		 * reads its visibility to decide whether unchecking asks for confirmation.
		 */
		private TextView priceView;

		public TaskItemCellView(Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			checkBox = findView(R.id.checkBox);
			nameView = findView(R.id.name);
			subtitleView = findView(R.id.subtitle);
			quantityView = findView(R.id.quantity);
			rowClickTarget = findView(R.id.clicktarget);
			customFieldLabelView = findView(R.id.custom_field_label);
			customFieldValueView = findView(R.id.custom_field_value);
			priceView = findView(R.id.price);
		}

		@Override
		protected void onCellBound() {
			// Built on every binding. It passes the item, the bind when there is one, the job uuid
			// and the accomplished to the custom fields screen. If the host is a JobTaskFragment,
			// it then resets that fragment's focus request.
			final OnClickListener itemNameAction = new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(FAApplication.getAppContext(),
							JobItemCustomFieldsActivity.class);
					Bundle bundle = new Bundle();
					bundle.putParcelable("item", cell.item);
					if (cell.bind != null) {
						bundle.putParcelable("bind", cell.bind);
					}
					bundle.putString("job_uuid", Job.uuidOf(cell.job));
					bundle.putParcelable("acc", cell.accomplished);
					intent.putExtras(bundle);
					getParentActivityIKnowWhatImDoing().startActivity(intent);
					getParentActivityIKnowWhatImDoing().overridePendingTransition(
							R.anim.slide_in_up, R.anim.slide_nothing);

					if (getParentFragmentIKnowWhatImDoing() instanceof JobTaskFragment) {
						((JobTaskFragment) getParentFragmentIKnowWhatImDoing()).resetFocusRequest();
					}
				}
			};

			// Reset
			checkBox.setChecked(false);
			// The views are reset first, so nothing from a previous binding remains.
			quantityView.setVisibility(View.INVISIBLE);
			nameView.setText("");
			quantityView.setText("");

			// Only one of the two views gets the listener, depending on whether the layout has a
			// click target.
			if (rowClickTarget != null) {
				rowClickTarget.setOnClickListener(itemNameAction);
			} else {
				nameView.setOnClickListener(itemNameAction);
			}

			nameView.setText(cell.item.getName());
			priceView.setVisibility((FAApplication.getSettings().isItemArchival() &&
					cell.item.getArchived()) ? View.VISIBLE : View.GONE);

			// 1. Sets UI references to the state of this Bind Item
			BigDecimal quantity = new BigDecimal(0);
			CustomFieldDeclaration customFieldDeclaration = null;
			boolean bound = false;
			// A bind whose quantity fails to parse still counts as bound, and its quantity shows
			// as 0.00.
			if (cell.bind != null) {
				try {
					quantity = cell.bind.getQuantity();
				} catch (NumberFormatException e) {
					Log.e("TaskItemCell", "invalid quantity", e);
				}
				bound = true;
			}
			checkBox.setChecked(bound);
			quantityView.setVisibility(bound ? View.VISIBLE : View.INVISIBLE);
			// The text is set even while hidden; for example, a quantity of 1.5 formats as "1.50".
			quantityView.setText(QUANTITY_FORMAT.format(quantity));

			// A locked cell has both views disabled and their listeners cleared, so taps on them
			// do nothing.
			if (cell.locked) {
				checkBox.setEnabled(false);
				checkBox.setOnClickListener(null);
				quantityView.setEnabled(false);
				quantityView.setOnClickListener(null);
			} else {
				checkBox.setEnabled(true);
				checkBox.setOnClickListener(new UsedButtonHandler());
				quantityView.setEnabled(true);
				quantityView.setOnClickListener(new QuantityHandler());
			}

			LinearLayout customFieldsView = findViewById(R.id.custom_fields_row);
			LayoutInflater inflater = LayoutInflater.from(getContext());

			JSONObject customField = null;
			if (cell.bind != null) {
				JSONArray customFields = cell.bind.getCustomFields();
				// Entries are scanned in order for the first one whose Product declaration is
				// barcode scannable and whose value is not blank. Entries that are not objects,
				// have a blank declaration ref, or whose declaration is missing or not scannable
				// are skipped.
				int N = customFields.length();
				if (N > 0) {
					CustomFieldDeclaration firstBarcodeCF = null;
					JSONObject firstBarcodeEntry = null;
					for (int i = 0; i < N; i ++) {
						// When no barcode value is found, the fallback below picks the entry
						customField = customFields.optJSONObject(i);

						if (customField == null) {
							continue;
						}

						String cfDeclarationRef = customField.optString("declaration_ref");
						if (StringUtils.isNotBlank(cfDeclarationRef)) {
							CustomFieldDeclaration declaration = Entities.getInstance().
									findCustomFieldDeclaration(
									"Product", cfDeclarationRef);

							if (declaration == null || !declaration.isBarcodeScannable()) {
								continue;
							}
							// The first scannable entry is remembered, so the fallback can still
							// show it when no entry has a value.
							if (firstBarcodeCF == null) {
								firstBarcodeCF = declaration;
								firstBarcodeEntry = customField;
							}

							String value = customField.optString("value");
							if (StringUtils.isNotBlank(value)) {
								customFieldDeclaration = declaration;
								// After the break, customField still holds this entry, and the
								// display code below reads it.
								break;
							}
						}
					}
					// When no entry has a value, the label and value fall back to the first
					// scannable declaration and its entry.
					if (customFieldDeclaration == null && firstBarcodeCF != null) {
						customFieldDeclaration = firstBarcodeCF;
						customField = firstBarcodeEntry;
					}
				}
			}

			String text;
			// Example: part number "A12" gives the label text, a space, then "A12"; a blank part
			// number gives the label followed by " --".
			if (!StringUtils.isBlank(cell.item.getPartNumber())) {
				text = getResources().getString(R.string.item_part_number) + " " +
						cell.item.getPartNumber();
			} else {
				text = getResources().getString(R.string.item_part_number) + " --";
			}
			subtitleView.setText(text);
			// Both must be set: if the loop ends without a match, customField may still hold the
			// last entry it examined, even though no declaration was chosen.
			if (customFieldDeclaration != null && customField != null) {
				customFieldLabelView.setVisibility(View.VISIBLE);
				// The label is the declaration key followed by a colon.
				customFieldLabelView.setText(customFieldDeclaration.getKey() + ":");
				customFieldValueView.setVisibility(View.VISIBLE);
				String value = customField.optString("value");
				if (StringUtils.isBlank(value)) {
					value = "--";
				} else {
					value = StringUtils.normalizeBlankLines(value);
				}
				customFieldValueView.setText(value);
			} else {
				customFieldLabelView.setVisibility(View.GONE);
				customFieldValueView.setVisibility(View.GONE);
			}
		}

		/**
		 * A ToggleButton flips its checked state before onClick runs, so every branch that refuses
		 * the change toggles it back.
		 */
		private class UsedButtonHandler implements View.OnClickListener {

			/**
			 * Applies the effect on the model as well as UI of removing this cell's {@link
			 * Bind} to {@code fragment}
			 */
			private void removeBind(FAFragment fragment) {
				((JobTaskFragment) fragment).suspendFocusRequest();
				// Focus requests are suspended before the delete; the refresh then rebuilds the
				// cells from the stored data. The cast requires the fragment to be a
				// JobTaskFragment, which the caller checks.
				FaDataStores.getInstance().bindStore.delete(cell.bind);
				fragment.refreshCells();
			}

			private void confirmRemove(FAFragment fragment, DialogInterface di, int i) {
				removeBind(fragment);
				di.dismiss();
			}

			private void cancelRemove(DialogInterface di, int i) {
				di.dismiss();
				// Cancelling checks the toggle again and shows the quantity, undoing the uncheck
				// that opened the dialog.
				getCheckBox(TaskItemCellView.this).toggle();
				getQuantityView(TaskItemCellView.this).setVisibility(View.VISIBLE);
			}

			private void showRemoveDialog(final FAFragment fragment) {
				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
						getContext());
				alertBuilder.setTitle(R.string.remove_bind_title);
				alertBuilder.setMessage(R.string.remove_bind_message);
				final UsedButtonHandler handler = this;
				alertBuilder.setPositiveButton(R.string.remove_button,
						(dialogInterface, i) -> handler.confirmRemove(fragment, dialogInterface, i));
				alertBuilder.setNegativeButton(R.string.cancel,
						(dialogInterface, i) -> handler.cancelRemove(dialogInterface, i));

				AlertDialog removeDialog = alertBuilder.create();
				// Dismissing the dialog without pressing a button counts as cancel, so the toggle
				// is restored in that case too.
				removeDialog.setOnCancelListener(
						dialogInterface -> handler.cancelRemove(dialogInterface, 0));
				removeDialog.show();
			}

			@Override
			public void onClick(View view) {
				// The checks run in order and the first that fails wins. Missing removal
				// permission blocks only a click that unchecked the item. Next comes a lock held
				// for another user, then the job not being paused.
				if (!FAWorkflowPermissions.canRemoveItems(cell.job)
						&& !getCheckBox(TaskItemCellView.this).isChecked()) {
					// Role doesn't allow item removal and the click unchecked the item,
					// so revert it
					new Popup(R.array.action_forbidden).broadcast();
					getCheckBox(TaskItemCellView.this).toggle();
				} else if (cell.job.isLockedForCurrentUser() && (
						!FAWorkflowPermissions.isTaskControlEnabled(cell.job) ||
							cell.accomplished.getAssigneeRef() == null ||
							!cell.accomplished.getAssigneeRef().equals(
								FAApplication.getSettings().getUserUuid()))) {
					// Locked by a different technician, and the user doesn't have the
					// permission to resume work, ignoring
					new Popup(R.array.permission_required_resume_work).broadcast();

					getCheckBox(TaskItemCellView.this).toggle();
				} else if (!cell.job.isPaused()) {
					// Changes are accepted only while the job is paused.
					new Popup(R.array.required_status).broadcast();
					getCheckBox(TaskItemCellView.this).toggle();
				} else {
					// This is the checked state after the toggle has flipped it.
					boolean state = getCheckBox(TaskItemCellView.this).isChecked();

					// A click on any view other than the toggle has not flipped it, so the state
					// is inverted and applied here.
					if (!view.equals(getCheckBox(TaskItemCellView.this))) {
						// Click needs to be dispatched from the controlled cell
						state = !state;
						getCheckBox(TaskItemCellView.this).setChecked(state);
					}

					// Modify UI
					getQuantityView(TaskItemCellView.this).setVisibility(state ? View.VISIBLE : View.INVISIBLE);

					// Checking broadcasts a create request and does not write the bind here.
					// Unchecking deletes directly, and only when the host fragment is a
					// JobTaskFragment.
					if (state) {
						AnalyticSingleton.INSTANCE.logEvent(Actions.CHECK_ITEM,
								cell.job.getJobId(), cell.task.getName(),
								cell.item.getName());
						new JobTaskFragment.BindCreate(cell.accomplished, cell.item).broadcast();
					} else {
						FAFragment fragment = getParentFragmentIKnowWhatImDoing();
						if (fragment instanceof JobTaskFragment) {
							AnalyticSingleton.INSTANCE.logEvent(Actions.UNCHECKED_ITEM,
									cell.job.getJobId(), cell.task.getName(),
									cell.item.getName());
							LogentriesUtils.logBind(cell.bind, cell.job, 2);
							// A visible price view marks an archived item, so removal asks for
							// confirmation first.
							if (getPriceView(TaskItemCellView.this).getVisibility() ==
									View.VISIBLE) {
								showRemoveDialog(fragment);
							} else {
								removeBind(fragment);
							}
						}
					}
				}
			}
		}

		private class QuantityHandler implements View.OnClickListener {

			@Override
			public void onClick(View view) {
				// Applies the same lock check as the toggle handler, without the removal
				// permission step. A passing tap broadcasts an edit request for the current bind.
				if (cell.job.isLockedForCurrentUser() && (
						!FAWorkflowPermissions.isTaskControlEnabled(cell.job) ||
								cell.accomplished.getAssigneeRef() == null ||
								!cell.accomplished.getAssigneeRef().equals(
										FAApplication.getSettings().getUserUuid()))) {
					// Locked by a different technician, and the user doesn't have the
					// permission to resume work, ignoring
					new Popup(R.array.permission_required_resume_work).broadcast();
				} else if (!cell.job.isPaused()) {
					new Popup(R.array.required_status_quantity).broadcast();
				} else {
					new JobTaskFragment.BindEdit(cell.bind).broadcast();
				}
			}
		}

		/**
		 * Static accessors that the inner handlers use to reach this view's fields.
		 */
		private static ToggleButton getCheckBox(TaskItemCell.TaskItemCellView instance) {
			return instance.checkBox;
		}

		private static TextView getPriceView(TaskItemCell.TaskItemCellView instance) {
			return instance.priceView;
		}

		private static TextView getQuantityView(TaskItemCell.TaskItemCellView instance) {
			return instance.quantityView;
		}
	}
}
