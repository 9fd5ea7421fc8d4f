/*
 * Keeps a job's auto-invoice flag and the customer's invoice email as text values keyed by view
 * id, and shows them as a checkbox and an email field. The flag is stored as the string form of a
 * boolean under the checkbox id, so reading it back goes through Boolean.valueOf. Parceling writes
 * the superclass state, then readOnly as a string, then the customer, and the Parcel constructor
 * reads them back in that same order. The view lets the user edit only when the cell is not
 * read-only and has a customer.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CheckedChangeWatcher;
import com.ixsatra.app.utils.TextChangeWatcher;

public class JobAutoInvoiceCell extends EditCell
{
	/**
	 * Android rebuilds the cell from a Parcel through this creator, which hands the source to the
	 * Parcel constructor.
	 */
	@SuppressWarnings("UnusedDeclaration") public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>()
	{
		@Override
		public JobAutoInvoiceCell createFromParcel(Parcel source)
		{
			return new JobAutoInvoiceCell(source);
		}

		@Override
		public JobAutoInvoiceCell[] newArray(int size)
		{
			return new JobAutoInvoiceCell[size];
		}
	};

	private boolean readOnly;
	private Customer customer;

	public JobAutoInvoiceCell(Job job, boolean invoiceEnabled, Customer customer)
	{
		// readOnly holds the job's lock state for the current user; when true the view disables
		// the checkbox and hides the email row.
		readOnly = job.isLockedForCurrentUser();
		this.customer = customer;
		setText(R.id.job_auto_invoice_checkbox, String.valueOf(invoiceEnabled));
		// Without a customer no email value is stored, and the view then hides the email row.
		if (customer != null) setText(R.id.job_auto_invoice_email, customer.getEmail());
		// Runs after both setText calls so the saved initial values include the checkbox and
		// email.
		saveHash();
	}

	public JobAutoInvoiceCell()
	{
	}

	public JobAutoInvoiceCell(Parcel source)
	{
		super(source);
		// Must come after super(source) to match the order writeToParcel uses.
		readOnly = Boolean.parseBoolean(source.readString());
		customer = source.readParcelable(Customer.class.getClassLoader());
	}

	public String getInvoiceEmail()
	{
		return getTextOrNull(R.id.job_auto_invoice_email);
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	public boolean isInvoiceEnabled()
	{
		// Boolean.valueOf gives true only for the text true in any letter case, so a missing value
		// reads as false.
		return Boolean.valueOf(getTextOrNull(R.id.job_auto_invoice_checkbox));
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_auto_invoice;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(Boolean.toString(readOnly));
		dest.writeParcelable(customer, 0);
	}

	public static class JobAutoInvoiceCellView extends CellView<JobAutoInvoiceCell>
	{
		private TextView label;
		private CheckedTextView checkBox;
		private EditText emailInput;

		public JobAutoInvoiceCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override protected void onCellBound()
		{
			emailInput.setText(cell.getTextOrEmpty(R.id.job_auto_invoice_email));
			checkBox.setChecked(Boolean.valueOf(cell.getTextOrNull(R.id.job_auto_invoice_checkbox)));
			// Watchers are attached only in the editable branch; the other branch hides the email
			// row with INVISIBLE, which keeps its space in the layout, and disables the checkbox.
			if (!cell.readOnly && (cell.customer != null))
			{
				label.setVisibility(VISIBLE);
				emailInput.setVisibility(VISIBLE);
				TextChangeWatcher.attach(emailInput, cell);
				CheckedChangeWatcher.attach(checkBox, cell);
			} else
			{
				label.setVisibility(INVISIBLE);
				emailInput.setVisibility(INVISIBLE);
				checkBox.setEnabled(false);
			}
		}

		@Override protected void onCreateViews()
		{
			// The views use the same ids as the cell's text keys, so each view is filled from the
			// value stored under its own id.
			checkBox = findView(R.id.job_auto_invoice_checkbox);
			label = findView(R.id.job_auto_invoice_label);
			emailInput = findView(R.id.job_auto_invoice_email);
		}
	}
}
