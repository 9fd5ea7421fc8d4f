/*
 * Shows one crew member's labor lines as editable rows. The lines are kept in the cell as JSON
 * texts joined with "##" under the crew_labor_lines id, and every bind parses them back and
 * rebuilds the rows. Each row has a rate spinner filled from the member's user labor rates, a
 * duration shown as formatted minutes, and a delete button; in read-only mode these and the add
 * button are disabled. Edits do not rewrite the stored text here. A rate change updates the
 * LaborLine in place and broadcasts LaborLineUpdate, and add, delete and duration edits broadcast
 * JobTimesFragment events carrying the line or the member. The Parcel carries the base cell state
 * and the member.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.JobTimesFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.LaborLine;
import com.ixsatra.app.utils.LaborRate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormCrewLaborCell extends EditCell {

	/**
	 * Lets the framework rebuild this cell from a Parcel by delegating to the private Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		public FormCrewLaborCell createFromParcel(Parcel in) {
			return new FormCrewLaborCell(in);
		}

		public FormCrewLaborCell[] newArray(int size) {
			return new FormCrewLaborCell[size];
		}
	};

	/**
	 * Parcel Methods
	 * ---------------------------------------------------------------------------------------------
	 */
	private FormCrewLaborCell(Parcel in) {
		super(in);

		// Reads the member in the same position writeToParcel writes it, after the base state.
		member = in.readParcelable(CrewMember.class.getClassLoader());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		dest.writeParcelable(member, 0);
	}

	/**
	 * Cell Methods
	 * ---------------------------------------------------------------------------------------------
	 */
	private CrewMember member;
	/**
	 * Set only by the three-argument constructor; it switches every row control and the add button
	 * between enabled and disabled.
	 */
	private boolean readOnly;

	public FormCrewLaborCell() {
    }

	/**
	 * When laborLines is null no text is stored, and parseLaborLinesJson then returns an empty
	 * list.
	 */
	public FormCrewLaborCell(CrewMember member, List<LaborLine> laborLines, boolean readOnly) {
		this.member = member;
		this.readOnly = readOnly;

		if (laborLines != null) {
			setText(R.id.crew_labor_lines, serializeLaborLines(laborLines));
		}
	}

	/**
	 * Utility Methods
	 * ---------------------------------------------------------------------------------------------
	 */
	private static List<LaborLine> parseLaborLinesJson(String lines) {
		// Null text gives no lines. Otherwise the text is split on the same "##" separator that
		// serializeLaborLines joins with, and each piece must be a JSON object with a user_ref
		// string, which LaborLine receives along with the whole object.
		String[] strings = lines == null ? new String[0] : TextUtils.split(lines, "##");

		List<LaborLine> laborLines = new ArrayList<>();

		for (String line : strings) {
            try {
                JSONObject json = new JSONObject(line);
                String refUuid = json.getString("user_ref");
                LaborLine laborLine = new LaborLine(refUuid, json);

                laborLines.add(laborLine);
            } catch (JSONException e) {
                CrashReporting.logException(e);
            }
		}

		return laborLines;
	}

	/**
	 * Converts each line with toJson and joins the JSON texts with "##". A line whose conversion
	 * throws is logged and left out, and a null or empty list yields an empty string.
	 */
	private static String serializeLaborLines(List<LaborLine> laborLines) {
		List<String> strings = new ArrayList<>();

		if (laborLines != null) {
			for (LaborLine line : laborLines) {
                try {
                    JSONObject json = line.toJson();
                    strings.add(json.toString());
                } catch (JSONException e) {
                    CrashReporting.logException(e);
                }
			}
		}

		return TextUtils.join("##", strings);
	}

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_default_form_crew_labor_view;
	}

	public static class FormUserLaborCellView extends
			CellView<FormCrewLaborCell> {

		private View addButton;
		private LinearLayout linesContainer;

		public FormUserLaborCellView(Cell cell, Context context,
				ViewGroup parent) {
			super(cell, context, parent);
		}

		@Override
		protected void onCreateViews() {
			addButton = findView(R.id.labor_add_btn);
			linesContainer = (LinearLayout) findView(R.id.crew_labor_lines);
		}

		@Override
		protected void onCellBound() {
			// Rows are rebuilt from scratch on every bind, so the old rows and their listeners are
			// removed first.
			linesContainer.removeAllViews();

			List<LaborLine> laborLines = parseLaborLinesJson(cell
					.getTextOrNull(R.id.crew_labor_lines));
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The spinner choices are the rate names in the same order as rates.
			// RateChangedListener relies on this, using a spinner position directly as an index
			// into rates.
			List<LaborRate> rates = cell.member.getUser().getLaborRates();

			List<String> rateNames = new ArrayList<String>();
			for (LaborRate rate : rates) {
				rateNames.add(rate.getName());
			}

			// One adapter is shared by every row's spinner.
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getContext(), R.layout.spinner_labor_line, rateNames);
			dataAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			// The header row is added only when there is at least one line.
			if (laborLines.size() > 0) {
				View laborHeader = inflater.inflate(
						R.layout.item_labor_line_header, null);
				linesContainer.addView(laborHeader);
			}

			for (final LaborLine line : laborLines) {

				// Inflated with a null root, so the container supplies the row's layout params
				// when the row is added.
				View laborLine = inflater.inflate(R.layout.item_labor_line_row,
						null);

				ImageButton deleteButton = (ImageButton) laborLine
						.findViewById(R.id.labor_delete_btn);
				if (cell.readOnly) {
					deleteButton.setEnabled(false);
					deleteButton.setOnClickListener(null);
				} else {
					deleteButton.setEnabled(true);
					attachIntentTo(deleteButton, new JobTimesFragment.LaborLineDelete(line));
				}

				Spinner rate = (Spinner) findViewIn(laborLine,
						R.id.labor_spinner);
				rate.setAdapter(dataAdapter);
				// Selects the line's current rate by finding its name in rateNames; passing false
				// selects without animation.
				final int index = rateNames.indexOf(line.getLaborRate().getName());
				rate.setSelection(index, false);
				if (cell.readOnly) {
					rate.setEnabled(false);
					rate.setOnItemSelectedListener(null);
				} else {
					rate.setEnabled(true);
					rate.setOnItemSelectedListener(new RateChangedListener(
							rates, line));
				}

				// Both the duration text and its icon send the same LaborLineDurationEdit event
				// for this line.
				TextView durationTextView = (TextView) findViewIn(laborLine,
						R.id.value);
				durationTextView.setText(DateUtils.formatMinutes(line.getMinutes()));

				TextView durationImageView = (TextView) findViewIn(laborLine,
						R.id.labor_duration_time_image);
				if (cell.readOnly) {
					durationTextView.setEnabled(false);
					durationTextView.setOnClickListener(null);
					durationImageView.setEnabled(false);
					durationImageView.setOnClickListener(null);
				} else {
					durationTextView.setEnabled(true);
					attachIntentTo(durationTextView,
							new JobTimesFragment.LaborLineDurationEdit(line));
					durationImageView.setEnabled(true);
					attachIntentTo(durationImageView,
							new JobTimesFragment.LaborLineDurationEdit(line));
				}

				// Tags the row with its LaborLine so that code holding the row view can reach its
				// line.
				laborLine.setTag(line);
				linesContainer.addView(laborLine);
			}

			if (cell.readOnly) {
				addButton.setEnabled(false);
				addButton.setOnClickListener(null);
			} else {
				addButton.setEnabled(true);
				// The add event carries the crew member rather than any line.
				attachIntentTo(addButton, new JobTimesFragment.LaborLineAdd(cell.member));
			}
		}

		/**
		 * Maps the selected spinner position back to a LaborRate and copies its uuid, name, rate
		 * and taxable flag into the line's existing rate object. It then broadcasts
		 * LaborLineUpdate; the cell's stored JSON text is not changed here.
		 */
		private class RateChangedListener implements
				AdapterView.OnItemSelectedListener {
			private List<LaborRate> rates;
			private LaborLine line;

			private RateChangedListener(List<LaborRate> rates, LaborLine line) {
				super();
				this.rates = rates;
				this.line = line;
			}

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				LaborRate rate = rates.get(position);

				line.getLaborRate().setUuid(rate.getUuid());
				line.getLaborRate().setName(rate.getName());
				line.getLaborRate().setRate(rate.getRate());
				line.getLaborRate().setTaxable(rate.isTaxable());

				new JobTimesFragment.LaborLineUpdate(line).broadcast();
			}

			/**
			 * Losing the selection needs no action.
			 */
			public void onNothingSelected(AdapterView<?> parent) {
			}
		}
	}
}
