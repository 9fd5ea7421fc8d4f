/*
 * Provides a small inline edit dialog as a cell. The builder fills the label, value, input type
 * and uuid, and build saves the hash so the built values are what the hash covers. On bind the
 * view shows the label and value, applies the hint and input type from the plain keys, and watches
 * the value field. Save and cancel broadcast events carrying the uuid, which receivers read back
 * through getUuid. Tapping the cell focuses the value field and opens the keyboard.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.TextChangeWatcher;

// Besides view ids, plain keys are stored: 0 = uuid, 1 = input type, 2 = hint.
public class FormInlineEditDialogCell extends EditCell {
	/**
	 * Lets the framework rebuild this cell from a Parcel through the public Parcel constructor.
	 */
	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		public FormInlineEditDialogCell createFromParcel(Parcel in) {
			return new FormInlineEditDialogCell(in);
		}

		public FormInlineEditDialogCell[] newArray(int size) {
			return new FormInlineEditDialogCell[size];
		}
	};

	/**
	 * Each setter returns the builder for chaining. The builder owns a single cell, so calling
	 * build twice returns the same instance.
	 */
	public static class FormInlineEditCellBuilder {

		private FormInlineEditDialogCell cell = new FormInlineEditDialogCell();

		public FormInlineEditCellBuilder() {

		}

		public FormInlineEditDialogCell build() {
			cell.saveHash();
			return cell;
		}

		public FormInlineEditCellBuilder setValue(String value) {
			cell.setText(R.id.value, value);
			return this;
		}

		/**
		 * Stored as decimal text under key 1 and parsed back with Integer.parseInt on bind. It
		 * replaces the TYPE_CLASS_TEXT default set by the constructor.
		 */
		public FormInlineEditCellBuilder setInputType(int type) {
			cell.setText(1, Integer.toString(type));
			return this;
		}

		/**
		 * Key 0 is returned by getUuid and carried by the save and cancel events.
		 */
		public FormInlineEditCellBuilder setUuid(String uuid) {
			cell.setText(0, uuid);
			return this;
		}

		public FormInlineEditCellBuilder setLabel(String label) {
			cell.setText(R.id.inline_dialog_edit_fragment_label, label);
			return this;
		}
	}

	public FormInlineEditDialogCell(Parcel in) {
		super(in);
	}

	/**
	 * Defaults key 1 to plain text so that a cell built without setInputType still has a number
	 * for onCellBound to parse.
	 */
	public FormInlineEditDialogCell() {
		setText(1, Integer.toString(InputType.TYPE_CLASS_TEXT));
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_default_form_inline_edit_dialog_input;
	}

	public String getUuid() {
		return getTextOrNull(0);
	}

	public String getValue() {
		return getTextOrNull(R.id.value);
	}

	@Override
	protected BackState getBackState() {
		return BackState.DARK;
	}

	/**
	 * View class
	 * ===========================================================
	 */
	public static class FormInlineEditDialogCellView extends
			CellView<FormInlineEditDialogCell> {
		private TextView labelView;
		private TextView valueView;
		private Button saveButton;
		private Button cancelButton;

		public FormInlineEditDialogCellView(Cell cell, Context context,
				ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected boolean hasTopDivider() {
			return false;
		}

		@Override
		protected void onCreateViews() {
			labelView = (TextView) findView(R.id.inline_dialog_edit_fragment_label);
			valueView = (TextView) findView(R.id.value);
			saveButton = (Button) findView(R.id.save);
			cancelButton = (Button) findView(R.id.cancel);
		}

		@Override
		protected void onCellBound() {
			labelView.setText(cell.getTextOrEmpty(R.id.inline_dialog_edit_fragment_label));
			valueView.setText(cell.getTextOrEmpty(R.id.value));
			valueView.setHint(cell.getTextOrEmpty(2));
			// Example: setInputType(InputType.TYPE_CLASS_NUMBER) stores that constant as a decimal
			// string, which is parsed back to the same int here.
			valueView.setInputType(Integer.parseInt(cell.getTextOrEmpty(1)));

			TextChangeWatcher.attachWithCounter(valueView, cell, null, null);

			// Both events take the uuid from key 0, so a receiver can match a save or cancel to
			// the value it edited.
			attachIntentTo(saveButton, new InlineEditSave(cell.getUuid()));
			attachIntentTo(cancelButton, new InlineEditCancel(cell.getUuid()));

			// A tap anywhere on the cell moves focus to the value field and opens the keyboard, so
			// the whole row acts as the input target.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					valueView.requestFocus();

					ActivityHelper.showKeyboard(getContext(), valueView);
				}
			});
		}
	}

	public static class InlineEditCancel extends InlineEditEvent {

		public InlineEditCancel(String uuid) {
			super(uuid);
		}

		public InlineEditCancel() {
		}
	}

	public static class InlineEditSave extends InlineEditEvent {
		public InlineEditSave(String uuid) {
			super(uuid);
		}

		public InlineEditSave() {
		}
	}

	/**
	 * Shared base for save and cancel: it stores the uuid under the "uuid" extra and reads it back
	 * from there; the no-argument constructors leave that extra unset.
	 */
	private static class InlineEditEvent extends FAINTENT {
		public InlineEditEvent(String uuid) {
			putExtra("uuid", uuid);
		}

		public InlineEditEvent() {
		}

		public String getUuid() {
			return getStringExtra("uuid");
		}
	}
}
