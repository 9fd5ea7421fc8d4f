/*
 * Holds a contact form's text in an EditCell, keyed by view id, and renders it through the nested
 * view class. On each bind the view copies that text into four EditText fields, attaches a
 * TextChangeWatcher to each, and wires the save, cancel and delete buttons to events. A role,
 * chosen from whether a Contact was passed to the constructor, decides whether delete is visible.
 * validate requires a name and a phone. The role and the contact travel through a Parcel in a
 * fixed order so the cell can be rebuilt.
 */
package com.ixsatra.app.ui.cells;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.ContactFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

public class FormContactDetailsInputCell extends EditCell {
	/**
	 * Lets the framework rebuild this cell from a Parcel by delegating to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		public FormContactDetailsInputCell createFromParcel(Parcel in) {
			return new FormContactDetailsInputCell(in);
		}

		public FormContactDetailsInputCell[] newArray(int size) {
			return new FormContactDetailsInputCell[size];
		}
	};

	/**
	 * Chosen once in the Contact constructor: NEW_CONTACT when no contact is given and
	 * EDIT_CONTACT otherwise.
	 */
	private enum ROLE {
		NEW_CONTACT, EDIT_CONTACT
	}

	private ROLE role;
	private Contact contact;

	private FormContactDetailsInputCell(Parcel in) {
		super(in);

		// The role is stored by its constant name, so valueOf only accepts a string written by
		// writeToParcel; role is read before contact to match the write order.
		role = ROLE.valueOf(in.readString());
		contact = in.readParcelable(Contact.class.getClassLoader());
	}

	public FormContactDetailsInputCell() {
	}

	/**
	 * With a null contact nothing is stored and the form starts empty; otherwise four contact
	 * values become the cell's initial text before any view exists.
	 */
	public FormContactDetailsInputCell(Contact contact) {
		if (contact == null)
			role = ROLE.NEW_CONTACT;
		else
			role = ROLE.EDIT_CONTACT;

		switch (role) {
		case NEW_CONTACT:
			break;
		case EDIT_CONTACT:
			this.setText(R.id.contact_name_in, contact.getName());
			this.setText(R.id.contact_phone_number_in, contact.getSurname());
			this.setText(R.id.contact_notes_input, contact.getEmail());
			this.setText(R.id.contact_email_input, contact.getTelno());
			break;
		}

		// Kept even when null so that writeToParcel can write it and the Parcel constructor can
		// read it back.
		this.contact = contact;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_default_form_contact_details_input;
	}

	/**
	 * Each getter reads the cell's stored text for one view id, not the EditText itself, so it
	 * depends on what the cell holds rather than on a bound view.
	 */
	public String getNotes() {
		return getTextOrNull(R.id.contact_notes_input);
	}

	public String getName() {
		return getTextOrNull(R.id.contact_name_in);
	}

	public String getEmail() {
		return getTextOrNull(R.id.contact_email_input);
	}

	public String getPhone() {
		return getTextOrNull(R.id.contact_phone_number_in);
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	/**
	 * Checks the name first, then the phone, and broadcasts a Popup only for the first empty one
	 * before returning false; the Activity argument is not used. Example: a blank name and a blank
	 * phone give only the name-required popup.
	 */
	public boolean validate(Activity context) {
		if (StringUtils.isEmpty(getName())) {
			new Popup(R.array.contact_name_required)
					.broadcast();
			return false;
		}

		if (StringUtils.isEmpty(getPhone())) {
			new Popup(R.array.contact_title_required)
					.broadcast();
			return false;
		}

		return true;
	}

	/**
	 * Must run after super and in the same order the Parcel constructor reads: role name first,
	 * then contact.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);

		dest.writeString(role.name());
		dest.writeParcelable(contact, 0);
	}

	/**
	 * View class
	 * ===========================================================
	 */

	public static class ContactDetailsDelete extends FAINTENT {
	}

	public static class ContactDetailsSave extends FAINTENT {
	}

	public static class FormContactDetailsInputCellView extends
			CellView<FormContactDetailsInputCell> {
		private EditText nameField;
		private EditText phoneField;
		private EditText emailField;
		private EditText notesField;

		private View saveButton;
		private View cancelButton;
		private View deleteButton;
		/**
		 * True until the first onCellBound, so the name field takes focus once and later rebinds
		 * leave focus where it is.
		 */
		private boolean firstBind = true;

		public FormContactDetailsInputCellView(Cell cell, Context context,
				ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected void onCreateViews() {
			nameField = (EditText) findView(R.id.contact_name_in);
			phoneField = (EditText) findView(R.id.contact_phone_number_in);
			emailField = (EditText) findView(R.id.contact_email_input);
			notesField = (EditText) findView(R.id.contact_notes_input);

			saveButton = findView(R.id.save_btn);
			cancelButton = findView(R.id.cancel_btn);
			deleteButton = findView(R.id.delete_btn);
		}

		@Override
		protected void onCellBound() {
			// Delete is shown only when an existing contact is being edited.
			switch (cell.role) {
			case NEW_CONTACT:
				deleteButton.setVisibility(View.GONE);
				break;
			case EDIT_CONTACT:
				deleteButton.setVisibility(View.VISIBLE);
				break;
			}

			// Stored text is copied into the fields before this bind attaches its watchers.
			nameField.setText(cell.getTextOrEmpty(R.id.contact_name_in));
			phoneField
					.setText(cell.getTextOrEmpty(R.id.contact_phone_number_in));
			emailField.setText(cell.getTextOrEmpty(R.id.contact_email_input));
			notesField.setText(cell.getTextOrEmpty(R.id.contact_notes_input));

			TextChangeWatcher.attach(nameField, cell);
			TextChangeWatcher.attach(phoneField, cell);
			TextChangeWatcher.attach(emailField, cell);
			TextChangeWatcher.attach(notesField, cell);

			// Save and delete broadcast the nested event classes, while cancel broadcasts the
			// contact form fragment's event.
			attachIntentTo(saveButton, new ContactDetailsSave());
			attachIntentTo(cancelButton, new ContactFormFragment.ContactFormCanceled());
			attachIntentTo(deleteButton, new ContactDetailsDelete());

			if (firstBind) {
				firstBind = false;
				focusEditText(nameField);
			}
		}
	}
}
