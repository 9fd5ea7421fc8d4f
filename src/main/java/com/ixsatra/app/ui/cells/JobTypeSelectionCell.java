/*
 * A cell that lets the user choose between creating a job or a quote, with two radio buttons, two
 * check boxes and a continue button. On each bind the view checks the user's create permission for
 * "Job" and for "Quote". It enables only the allowed rows and stores the default choice in the
 * cell's selectedOption, which it then uses to check the radio buttons. Pressing continue either
 * shows a permissions popup or broadcasts a JobTypeSelected event built from the current widget
 * states.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.JobTypeSelectionFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;

import java.util.Hashtable;

public class JobTypeSelectionCell extends Cell {


	/**
	 * When true, the options container is hidden with GONE on bind, leaving only the continue
	 * button's area in the layout.
	 */
	public boolean isCollapsed;
	/**
	 * Initial checked state of the job check box; it is separate from the view's own jobEnabled
	 * field, which holds the permission result.
	 */
	public boolean jobEnabled;
	public boolean quoteEnabled;


	public JobTypeSelectionCell() {
		super();
	}


	/*implementations*/

	@Override
	public int getLayoutId(){
		return R.layout.cell_job_type_selection;
	}

	/**
	 * Holds the widgets found once in onCreateViews and rewires them on every onCellBound. Its own
	 * jobEnabled and quoteEnabled fields cache the permission checks from the latest bind, and the
	 * continue listener reads them.
	 */
	public static class JobTypeSelectionCellView extends CellView<JobTypeSelectionCell> {

		/**
		 * Keyed by the radio buttons' view ids, so a checked id can be matched directly against
		 * each button's getId().
		 */
		private Hashtable<Integer, RadioButton> radioButtons;
		private Button continueButton;
		private View jobRow;
		private View quoteRow;
		private View optionsContainer;
		private CheckBox jobCheckBox;
		private CheckBox quoteCheckBox;
		private boolean jobEnabled;
		private boolean quoteEnabled;


		public JobTypeSelectionCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			jobRow = findView(R.id.row_job);
			quoteRow = findView(R.id.row_quote);
			optionsContainer = findView(R.id.jobslist_jobtypeselection_optionscontainer);
			radioButtons = new Hashtable<Integer, RadioButton>();
			radioButtons.put(R.id.jobslist_jobtypeselection_selectjob, (RadioButton) findView(R.id.jobslist_jobtypeselection_selectjob));
			radioButtons.put(R.id.jobslist_jobtypeselection_selectquote, (RadioButton) findView(R.id.jobslist_jobtypeselection_selectquote));


			jobCheckBox = (CheckBox) findView(R.id.cb_job);
			quoteCheckBox = (CheckBox) findView(R.id.cb_quote);
			continueButton = (Button) findView(R.id.common_continue);
		}

		/**
		 * Checks only the button whose id equals checkedId and unchecks the rest, giving
		 * radio-group behaviour across the two separate buttons. For example, passing the quote
		 * button's id unchecks job and checks quote. Passing -1 (nothing selected) unchecks both.
		 */
		private void checkRadio(int checkedId, Hashtable<Integer, RadioButton> radioHash) {

			for (RadioButton radioButton : radioHash.values()) {
				radioButton.setChecked(checkedId == radioButton.getId());
			}
		}

		/**
		 * The permission checks are redone on every bind, so a permission change shows up the next
		 * time the cell is bound.
		 */
		@Override
		protected void onCellBound() {

			Entities.Permissions permission = Entities.Permissions.CREATE;
			jobEnabled = Entities.getInstance().hasPermission("Job", permission, true);

			quoteEnabled = Entities.getInstance().hasPermission("Quote", permission, true);

			RadioButton selectJob = radioButtons.get(R.id.jobslist_jobtypeselection_selectjob);
			RadioButton selectQuote = radioButtons.get(R.id.jobslist_jobtypeselection_selectquote);

			jobRow.setEnabled(jobEnabled);
			quoteRow.setEnabled(quoteEnabled);
			selectJob.setClickable(jobEnabled);
			selectQuote.setClickable(quoteEnabled);

			// The table is stored as each button's tag so the shared optionClickListener can reach
			// the whole group from the clicked view alone.
			if (jobEnabled) {
				selectJob.setOnClickListener(optionClickListener);
				selectJob.setTag(radioButtons);
			}
			if (quoteEnabled) {
				selectQuote.setOnClickListener(optionClickListener);
				selectQuote.setTag(radioButtons);
			}

			// Job wins when both are allowed. Clicks only change the radio buttons, not
			// selectedOption, so each rebind checks Job again whenever Job is allowed.
			if (jobEnabled) {
				cell.selectJob();
			} else if (quoteEnabled) {
				cell.selectQuote();
			}


			// With neither permission, selectedOption keeps its previous value and the radio
			// buttons and check boxes keep whatever state they already had.
			if (jobEnabled || quoteEnabled) {
				checkRadio(cell.selectedOption, radioButtons);

				jobCheckBox.setChecked(cell.jobEnabled);
				quoteCheckBox.setChecked(cell.quoteEnabled);
			}


			optionsContainer.setVisibility(cell.isCollapsed ? View.GONE : View.VISIBLE);

			//continueButton
			continueButton.setOnClickListener(continueClickListener);

		}

		@Override
		protected boolean hasTopDivider() {
			return false;
		}

		/**
		 * Created as a field initializer, so a single listener instance serves both radio buttons.
		 * It reads the clicked button's tag, which onCellBound sets only for allowed options.
		 */
		private View.OnClickListener optionClickListener = new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				@SuppressWarnings("unchecked") Hashtable<Integer, RadioButton> radioButtons = (Hashtable<Integer, RadioButton>) v.getTag();
				checkRadio(v.getId(), radioButtons);
			}
		};


		/**
		 * The result depends on the permission fields cached by the latest onCellBound, so it is
		 * only meaningful after the view has been bound.
		 */
		private View.OnClickListener continueClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!jobEnabled && !quoteEnabled) {
					new Popup(R.array.required_permissions).broadcast();
					return;
				}
				// The first argument is true when the quote radio is checked, so a job selection,
				// or no selection at all, is sent as false.
				new JobTypeSelectionFragment.JobTypeSelected(radioButtons.get(R.id.jobslist_jobtypeselection_selectquote).isChecked(), jobCheckBox.isChecked(), quoteCheckBox.isChecked()).broadcast();
			}
		};

	}

	/*select states*/

	public void selectJob() {
		// Only records the choice; the radio buttons reflect it the next time the view calls
		// checkRadio during a bind.
		selectedOption = R.id.jobslist_jobtypeselection_selectjob;
	}

	public void selectQuote() {
		selectedOption = R.id.jobslist_jobtypeselection_selectquote;
	}

	// id of the radio button to check, -1 when none is selected
	private int selectedOption = -1;

	@Override
	protected BackState getBackState() {
		return BackState.NONE;
	}

}
