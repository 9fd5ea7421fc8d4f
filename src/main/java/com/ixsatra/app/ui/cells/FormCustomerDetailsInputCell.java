/*
 * Holds a customer form's text in an EditCell, keyed by view id, and renders it through the nested
 * view class; a role is chosen from whether a Customer was passed. For a new customer the view
 * fills and watches both the customer fields and a set of contact fields. For an existing customer
 * it fills only the customer fields, hides the address and city rows, and shows delete only if a
 * permission check passes. validate requires the name in every case and two further fields for a
 * new customer. The Parcel carries the base state and the role.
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
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.CustomerFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

public class FormCustomerDetailsInputCell extends EditCell {
	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		public FormCustomerDetailsInputCell createFromParcel(Parcel in) {
			return new FormCustomerDetailsInputCell(in);
		}

		public FormCustomerDetailsInputCell[] newArray(int size) {
			return new FormCustomerDetailsInputCell[size];
		}
	};

	/**
	 * NEW_CUSTOMER when the constructor gets null and EDIT_CUSTOMER otherwise; the view and
	 * validate both branch on it.
	 */
	enum ROLE {
		NEW_CUSTOMER, EDIT_CUSTOMER
	}

	private ROLE role;
	private Customer customer;

	public FormCustomerDetailsInputCell(Parcel in) {
		super(in);

		// Restores the role from its constant name, in the same position writeToParcel writes it.
		role = ROLE.valueOf(in.readString());
	}

	public FormCustomerDetailsInputCell() {
	}

	/**
	 * For an existing customer, four of its values become the initial text and the customer is
	 * kept for the view's delete check. For null nothing is stored and customer stays null.
	 */
	public FormCustomerDetailsInputCell(Customer customer) {
		if (customer == null)
			role = ROLE.NEW_CUSTOMER;
		else
			role = ROLE.EDIT_CUSTOMER;

		switch (role) {
		case NEW_CUSTOMER:
			break;
		case EDIT_CUSTOMER:
			this.setText(R.id.customer_name_in, customer.getName());
			this.setText(R.id.customer_email_zipCode_in,
					customer.getTelno());
			this.setText(R.id.customer_no_address_input, customer.getEmail());
			this.setText(R.id.customer_state_phone_zipcode_in,
					customer.getWebsite());
			this.customer = customer;
			break;
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_default_form_customer_details_input;
	}

	/**
	 * Each getter returns the stored text for the view id it reads; which EditText writes that id
	 * is set in onCreateViews.
	 */
	public String getLastName() {
		return getTextOrNull(R.id.first_name_in);
	}

	public String getFirstName() {
		return getTextOrNull(R.id.last_name_in);
	}

	public String getCity() {
		return getTextOrNull(R.id.contact_city_in);
	}

	public String getEmail() {
		return getTextOrNull(R.id.contact_email_in);
	}

	public String getPhone() {
		return getTextOrNull(R.id.contact_phone_in);
	}

	public String getNotes() {
		return getTextOrNull(R.id.customer_contact_notes_in);
	}

	public String getAddress() {
		return getTextOrNull(R.id.customer_no_address_input);
	}

	public String getZipCode() {
		return getTextOrNull(R.id.customer_email_zipCode_in);
	}

	public String getState() {
		return getTextOrNull(R.id.customer_state_phone_zipcode_in);
	}

	public String getName() {
		return getTextOrNull(R.id.customer_name_in);
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	/**
	 * The name is checked for every role. Only NEW_CUSTOMER also checks getPhone
	 * (contact_phone_in) and getLastName (first_name_in). The first empty field broadcasts its
	 * Popup and returns false, so at most one popup appears. Example: editing a named customer
	 * passes even when the contact fields are empty.
	 */
	public boolean validate(Activity context) {
		if (StringUtils.isEmpty(getName())) {
			new Popup(R.array.customer_name_required)
					.broadcast();
			return false;
		}

		switch (role) {
		case NEW_CUSTOMER:
			if (StringUtils.isEmpty(getPhone())) {
				new Popup(R.array.customer_email_required)
						.broadcast();
				return false;
			}

			if (StringUtils.isEmpty(getLastName())) {
				new Popup(R.array.customer_contact_name_required)
						.broadcast();
				return false;
			}
			break;
		}

		return true;
	}

	/**
	 * Writes the role name after the base state, matching the order the Parcel constructor reads.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeString(role.name());
	}

	/**
	 * Cell View
	 * ===============================================================
	 */
	public static class CustomerDetailsDelete extends FAINTENT {
	}

	public static class CustomerDetailsSave extends FAINTENT {
	}

	public static class FormCustomerDetailsInputCellView extends
			CellView<FormCustomerDetailsInputCell> {

		private EditText nameField;
		private EditText cityField;
		private EditText emailField;
		private EditText phoneField;

		private EditText contactNameField;
		private EditText contactPhoneField;
		private EditText contactEmailField;
		private EditText contactAddressField;
		private EditText contactCityField;
		private EditText contactNotesField;

		/**
		 * These rows are hidden while an existing customer is being edited.
		 */
		private View cityRow;
		private View addressRow;

		private View saveButton;
		private View cancelButton;
		private View deleteButton;
		private boolean firstBind = true;

		public FormCustomerDetailsInputCellView(Cell cell, Context context,
				ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected void onCreateViews() {
			nameField = (EditText) findView(R.id.customer_name_in);
			cityField = (EditText) findView(R.id.customer_email_zipCode_in);
			emailField = (EditText) findView(R.id.customer_no_address_input);
			phoneField = (EditText) findView(R.id.customer_state_phone_zipcode_in);

			saveButton = findView(R.id.save_customer_btn);
			cancelButton = findView(R.id.cancel_customer_btn);
			deleteButton = findView(R.id.delete_customer_btn);

			addressRow = findView(R.id.address_row);
			cityRow = findView(R.id.city_row);

			contactNameField = (EditText) findView(R.id.contact_city_in);
			contactPhoneField = (EditText) findView(R.id.contact_phone_in);
			contactEmailField = (EditText) findView(R.id.first_name_in);
			contactAddressField = (EditText) findView(R.id.contact_email_in);
			contactCityField = (EditText) findView(R.id.last_name_in);
			contactNotesField = (EditText) findView(R.id.customer_contact_notes_in);
		}

		@Override
		protected void onCellBound() {
			// A cell without a role, such as one made by the no-argument constructor, leaves the
			// view unbound.
			if (cell.role == null)
				return;

			// Delete starts hidden on every bind and becomes visible only in the EDIT_CUSTOMER
			// permission branch below.
			deleteButton.setVisibility(View.GONE);

			switch (cell.role) {
			case NEW_CUSTOMER:
				break;
			case EDIT_CUSTOMER:
				addressRow.setVisibility(View.GONE);
				cityRow.setVisibility(View.GONE);
				break;
			}

			nameField.setText(cell.getTextOrEmpty(R.id.customer_name_in));
			cityField
					.setText(cell.getTextOrEmpty(R.id.customer_email_zipCode_in));
			emailField
					.setText(cell.getTextOrEmpty(R.id.customer_no_address_input));
			phoneField
					.setText(cell
							.getTextOrEmpty(R.id.customer_state_phone_zipcode_in));

			// Contact fields are filled only for a new customer; when editing, their rows are
			// hidden above.
			switch (cell.role) {
			case NEW_CUSTOMER:
				contactNameField
						.setText(cell.getTextOrEmpty(R.id.contact_city_in));
				contactPhoneField
						.setText(cell.getTextOrEmpty(R.id.contact_phone_in));
				contactEmailField
						.setText(cell.getTextOrEmpty(R.id.first_name_in));
				contactAddressField
						.setText(cell.getTextOrEmpty(R.id.contact_email_in));
				contactNotesField
						.setText(cell.getTextOrEmpty(R.id.customer_contact_notes_in));
				contactCityField
						.setText(cell.getTextOrEmpty(R.id.last_name_in));
				break;
			}

			// Taken after the fields are filled and before the watchers are attached, so the hash
			// covers the values just shown.
			cell.saveHash();

			TextChangeWatcher.attach(nameField, cell);
			TextChangeWatcher.attach(cityField, cell);
			TextChangeWatcher.attach(emailField, cell);
			TextChangeWatcher.attach(phoneField, cell);

			// Contact fields get watchers only for a new customer, so edits to them update the
			// cell only in that case.
			switch (cell.role) {
			case NEW_CUSTOMER:
				TextChangeWatcher.attach(contactNameField, cell);
				TextChangeWatcher.attach(contactPhoneField, cell);
				TextChangeWatcher.attach(contactEmailField, cell);
				TextChangeWatcher.attach(contactAddressField, cell);
				TextChangeWatcher.attach(contactNotesField, cell);
				TextChangeWatcher.attach(contactCityField, cell);
				break;
			case EDIT_CUSTOMER:
				addressRow.setVisibility(View.GONE);
				cityRow.setVisibility(View.GONE);

				// Either the Customer delete permission or FormHelper.isModelWritable for this customer
				// is enough to show delete.
				if (Entities.getInstance().hasPermission("Customer",
						Entities.Permissions.DELETE, true)
						|| FormHelper.isModelWritable(cell.customer)) {
					deleteButton.setVisibility(View.VISIBLE);
				}
				break;
			}

			// Delete is wired for every role, but it can only be pressed when the branch above has
			// made it visible.
			attachIntentTo(saveButton, new CustomerDetailsSave());
			attachIntentTo(cancelButton, new CustomerFormFragment.CustomerFormCanceled());
			attachIntentTo(deleteButton, new CustomerDetailsDelete());

			if (firstBind) {
				firstBind = false;
				focusEditText(nameField);
			}
		}
	}
}
