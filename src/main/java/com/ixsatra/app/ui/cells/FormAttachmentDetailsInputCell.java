/*
 * Edits an attachment's name and caption, keeping the file name split into a base name slot and an
 * extension slot. Only the base name and caption have inputs; the extension is shown as plain
 * text, and getFullFileName joins the two parts back together. On bind the view fills the inputs
 * from the cell, calls saveHash, attaches text watchers (the caption with a 255-character counter)
 * and wires save, cancel and delete to the three intent types declared at the end.
 */
package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Attachment;
import com.ixsatra.app.utils.FileUtils;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

public class FormAttachmentDetailsInputCell extends EditCell {
	public static final Parcelable.Creator<FormAttachmentDetailsInputCell> CREATOR = new Parcelable.Creator<FormAttachmentDetailsInputCell>() {
		@Override
		public FormAttachmentDetailsInputCell createFromParcel(Parcel in) {
			return new FormAttachmentDetailsInputCell(in);
		}

		@Override
		public FormAttachmentDetailsInputCell[] newArray(int size) {
			return new FormAttachmentDetailsInputCell[size];
		}
	};

	/**
	 * The name is split in two; since getFullFileName joins the parts with no separator, the
	 * extension slot must carry its own dot for "report" and ".pdf" to give "report.pdf".
	 */
	public FormAttachmentDetailsInputCell(final Attachment attachment) {
		setText(R.id.attachmentName,
				FileUtils.getFileNameWithoutExtension(attachment.getName()));

		setText(R.id.attachmentExtension,
				FileUtils.getFileExtension(attachment.getName(), true));

		setText(R.id.attachmentCaption, attachment.getCaption());
	}

	public FormAttachmentDetailsInputCell() {}

	/**
	 * Only the base name is required; a blank one broadcasts the popup and returns false.
	 */
	public boolean validate(Activity activity) {
		if (StringUtils.isBlank(getTextOrNull(R.id.attachmentName))) {
			new Popup(R.array.attachment_name_required).broadcast();
			return false;
		}

		return true;
	}

	public String getCaption(){
		return getTextOrNull(R.id.attachmentCaption);
	}

	/**
	 * getTextOrEmpty keeps a missing part from appearing as the text "null" in the joined name.
	 */
	public String getFullFileName(){
		return getTextOrEmpty(R.id.attachmentName) +
				getTextOrEmpty(R.id.attachmentExtension);
	}

	/** Restores the cell from a parcel */
	public FormAttachmentDetailsInputCell(Parcel in) {
		super(in);
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The cell has no fields of its own, so only the superclass state is written.
		super.writeToParcel(out, flags);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_form_attachment_details_input;
	}

	/** Posts intents from its buttons:
	 * {@link AttachmentDetailsDelete}
	 * {@link AttachmentDetailsSave} {@link AttachmentFormCanceled} */
	public static class FormAttachmentDetailsInputCellView extends Cell.CellView<FormAttachmentDetailsInputCell> {
		/**
		 * Input or buttons, etc.
		 */
		private EditText nameInput, captionInput;
		private TextView extensionView, counterView;
		private View saveButton, cancelButton, deleteButton;

		/**
		 * Whether the name input still has to be focused
		 */
		private boolean focusPending = true;

		public FormAttachmentDetailsInputCellView(Cell cell, Context context, ViewGroup container) {
			super(cell, context, container);
		}

		@Override
		protected void onCreateViews() {
			nameInput = findView(R.id.attachmentName);
			extensionView = findView(R.id.attachmentExtension);
			captionInput = findView(R.id.attachmentCaption);
			counterView = findView(R.id.letter_counter);

			saveButton = findView(R.id.attachmentSave);
			cancelButton = findView(R.id.attachmentCancel);
			deleteButton = findView(R.id.attachmentDelete);
		}

		@Override
		protected void onCellBound() {

			nameInput.setText(cell.getTextOrEmpty(R.id.attachmentName));
			extensionView.setText(cell.getTextOrEmpty(R.id.attachmentExtension));
			captionInput.setText(cell.getTextOrEmpty(R.id.attachmentCaption));

			// saveHash is called on every bind, after the inputs are filled and before any watcher
			// is attached.
			cell.saveHash();

			TextChangeWatcher.attach(nameInput, cell);
			// The caption watcher also drives counterView with a limit of 255 characters.
			TextChangeWatcher.attachWithCounter(captionInput, cell,
					counterView, 255);

			attachIntentTo(saveButton, new AttachmentDetailsSave());
			attachIntentTo(cancelButton, new AttachmentFormCanceled());
			attachIntentTo(deleteButton, new AttachmentDetailsDelete());

			// The name input gets focus only on the first bind of this view instance.
			if (focusPending) {
				focusPending = false;
				focusEditText(nameInput);
			}
		}
	}

	/** Posted when the attachment form is canceled. */
	public static class AttachmentFormCanceled extends FAINTENT {}

	/** Posted when the attachment details are to be saved. */
	public static class AttachmentDetailsSave extends FAINTENT {}

	/** Posted when the attachment is to be deleted. */
	public static class AttachmentDetailsDelete extends FAINTENT {}
}
