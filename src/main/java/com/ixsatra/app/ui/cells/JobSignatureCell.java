/*
 * Shows a job's customer pre-signature or its later signature: a title chosen by the presignature
 * flag, the signature image and, when a signature exists, the signer's name with a date and a
 * verified icon. Binding fills these views from the cell's public fields. On an unlocked job, a
 * tap checks the job's state and opens SignatureNewActivity for result. The presignature can be
 * captured only before the job is completed; the other signature only after the job has started
 * and before it is completed. Otherwise a warning Popup is shown instead.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.SignatureNewActivity;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

///////////////////////
//
// JOB SIGNATURE CELL
//
///////////////////////
public class JobSignatureCell extends Cell {

	/**
	 * True selects the presignature title, its tap rules and request code 8; false means the later
	 * signature and request code 9.
	 */
	public boolean isPresignature;

	/**
	 * Controls whether the signer name and date rows are shown at all.
	 */
	public boolean hasSignature;

	public String signerName;

	/**
	 * Shown as given; a blank value hides both the date text and the verified icon.
	 */
	public String signatureDate;

	/**
	 * Picks the open-eye icon when true and the hidden-eye icon when false.
	 */
	public boolean signerVerified;

	public Bitmap signatureBitmap;

	public Job job;
	public String acceptanceText;
	public boolean accepted;
	public boolean showTerms;
	public boolean showTermsText;

	// ----------------------------------
	// BACK STATE
	// ----------------------------------
	@Override
	protected BackState getBackState() {
		// A locked job gets the plain content background and an unlocked one the clickable look,
		// matching the tap handler being attached only for unlocked jobs.
		return job.isLockedForCurrentUser() ? BackState.CONTENT : BackState.CLICKABLE;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_container_job_signature;
	}

	// ----------------------------------
	// VIEW
	// ----------------------------------
	public static class JobSignatureCellView extends CellView<JobSignatureCell> {

		// ----------------------------------
		// VIEWS
		// ----------------------------------
		private TextView titleView;

		private ImageView signatureImageView;

		private View signerRow;
		private TextView signerNameView;

		private View dateRow;
		private TextView dateView;
		private ImageView statusIcon;

		// ----------------------------------
		// CONSTRUCTORS
		// ----------------------------------
		public JobSignatureCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

		// ----------------------------------
		// VIEW LIFECYCLE
		// ----------------------------------
		@Override
		protected void onCreateViews() {
			signatureImageView = (ImageView) findView(R.id.signatureView);
			titleView = (TextView) findView(R.id.signatureTitle);

			signerRow = findView(R.id.signerRow);
			signerNameView = (TextView) findView(R.id.signerNameView);

			dateRow = findView(R.id.dateRow);
			dateView = (TextView) findView(R.id.dateView);
			statusIcon = (ImageView) findView(R.id.statusIcon);
		}

		@Override
		protected void onCellBound() {
			Resources res = getResources();

			if (cell.isPresignature) {
				titleView.setText(res.getString(R.string.customer_signature_title));
			} else {
				titleView.setText(res.getString(R.string.asset_signature_title));
			}

			if (cell.hasSignature) {
				signerRow.setVisibility(View.VISIBLE);
				dateRow.setVisibility(View.VISIBLE);

				signerNameView.setText(cell.signerName);
				// A present signature with a blank date keeps the date row visible but hides its
				// text and icon.
				if(StringUtils.isBlank(cell.signatureDate)) {
					dateView.setVisibility(View.GONE);
					statusIcon.setVisibility(View.GONE);
				} else {
					dateView.setVisibility(View.VISIBLE);
					statusIcon.setVisibility(View.VISIBLE);
					dateView.setText(cell.signatureDate);
					statusIcon.setImageResource(cell.signerVerified ? R.drawable.eye_view : R.drawable.eye_hide);
				}
			} else {
				signerRow.setVisibility(View.GONE);
				dateRow.setVisibility(View.GONE);
			}

			// The bitmap is wrapped with the resources so it is scaled for the screen density.
			BitmapDrawable signBitmap = new BitmapDrawable(res, cell.signatureBitmap);
			signatureImageView.setImageDrawable(signBitmap);
			if(!cell.job.isLockedForCurrentUser()) {
				setOnClickListener(new ClickHandler());
			}
		}

		// ----------------------------------
		// LISTENER
		// ----------------------------------

		private class ClickHandler implements OnClickListener {

			@Override
			public void onClick(View v) {

				// The state checks run before the activity starts; each refusal shows its own
				// warning and returns.
				if (cell.isPresignature) {
					if (cell.job.isCompleted()) {
						new Popup(R.array.job_timesheet_edit_complete_warning).broadcast();
						return;
					}
				} else {
					if (cell.job.isNotStarted()) {
						new Popup(R.array.job_timesheet_edit_not_started_warning).broadcast();
						return;
					}
					if (cell.job.isCompleted()) {
						new Popup(R.array.job_timesheet_edit_completed_warning).broadcast();
						return;
					}
				}

				Intent intent = new Intent(getContext(), SignatureNewActivity.class);
				// The job is passed by its uuid under "job_uuid", the same key the timesheet
				// intent uses, along with the presignature flag.
				intent.putExtra("job_uuid", Job.uuidOf(cell.job));
				// Requires the view's context to be an FAActivity, since it is cast to one to
				// start the activity for result.
				intent.putExtra("is_presignature", cell.isPresignature);
				// request code 8 for the presignature, 9 for the signature
				((FAActivity)getContext()).startActivityForResult(intent,
						cell.isPresignature ? 8 : 9);
			}
		}
	}
}
