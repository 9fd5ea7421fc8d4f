/*
 * Holds a job's description as text under the description field id and shows it in an edit field.
 * The constructor records whether the job is locked for the current user and saves the initial
 * value; the view disables the field for a locked job and otherwise attaches a TextChangeWatcher
 * bound to the cell. Parceling appends readOnly as a string after the superclass state.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.TextChangeWatcher;

public class JobDescriptionCell extends EditCell
{
	@SuppressWarnings("UnusedDeclaration") public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>()
	{
		@Override
		public JobDescriptionCell createFromParcel(Parcel source)
		{
			return new JobDescriptionCell(source);
		}

		@Override
		public JobDescriptionCell[] newArray(int size)
		{
			return new JobDescriptionCell[size];
		}
	};

	private boolean readOnly;

	public JobDescriptionCell(Job job)
	{
		// The lock state is read once here and carried through parceling, not read again on bind.
		readOnly = job.isLockedForCurrentUser();
		setText(R.id.job_description_field, job.getDescription());
		// Runs after setText so the saved initial value is the job's current description.
		saveHash();
	}

	public JobDescriptionCell()
	{
	}

	public JobDescriptionCell(Parcel source)
	{
		super(source);
		// Read after super(source), matching the order writeToParcel writes.
		readOnly = Boolean.parseBoolean(source.readString());
	}

	public String getDescription()
	{
		return getTextOrNull(R.id.job_description_field);
	}

	@Override
	public int getLayoutId()
	{
		return R.layout.cell_job_description;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeString(Boolean.toString(readOnly));
	}

	public static class JobDescriptionCellView extends CellView<JobDescriptionCell>
	{
		private EditText descriptionInput;

		public JobDescriptionCellView(Cell cell, Context context, ViewGroup parent)
		{
			super(cell, context, parent);
		}

		@Override protected void onCellBound()
		{
			descriptionInput.setText(cell.getTextOrEmpty(R.id.job_description_field));
			if (cell.readOnly)
				descriptionInput.setEnabled(false);
			else
				TextChangeWatcher.attach(descriptionInput, cell);
		}

		@Override protected void onCreateViews()
		{
			descriptionInput = findView(R.id.job_description_field);
		}
	}
}
