/*
 * Shows a single text cell built from the extras that LongTextEdit places in the launching intent.
 * initFromArguments creates the FormTextInputCell only when the holder has none, and the holder is
 * also the fragment's auto-save container, so an existing cell is reused rather than rebuilt from
 * the arguments. populateCells then shows just that cell.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.cells.FormTextInputCell;
import com.ixsatra.app.ui.foundation.FANormalFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.AutoSaveContainer;

import java.util.List;

public class EditLongTextFragment extends FANormalFragment {

	/**
	 * Created with the fragment and registered as its auto-save container in the constructor.
	 */
	private final TextCellHolder cellHolder = new TextCellHolder();

	public EditLongTextFragment() {

		this.setAutoSaveContainer(this.cellHolder);
	}

    /*
     * base
     */

	@Override
	protected void registerIntentReceivers() {

		super.registerIntentReceivers();
	}

	@Override
	protected void saveEditors() {


	}

	@Override
	protected void initFromArguments(Bundle args) {

		if (TextCellHolder.getTextCell(this.cellHolder) == null) {
			FormTextInputCell cell = new FormTextInputCell();

			// assume never enabled if not passed it
			cell.editable = args.getBoolean("input_enabled", false);
			cell.title = args.getString("title");
			// A missing max length falls back to 255.
			cell.maxLength = args.getInt("input_text_max_length", 255);
			cell.compact = true;
			cell.expanded = true;
			cell.longText = false;

			// The text is null when no initial text extra was passed.
			cell.setText(args.getString("input_initial_text"));

			TextCellHolder.setTextCell(this.cellHolder, cell);
		}
	}

	@Override
	protected String getTitle() {

		return "Edit";
	}

	@Override
	protected void populateCells(List<Cell> cells) {

		// clear cells and rebuild
		cells.clear();

		cells.add(TextCellHolder.getTextCell(this.cellHolder));
	}

	/*
	 * AutoSaves
	 */

	private static class TextCellHolder extends AutoSaveContainer {

		/**
		 * The holder's only state; the static accessors take the holder as an explicit argument.
		 */
		private FormTextInputCell textCell;

		static FormTextInputCell getTextCell(TextCellHolder tch) {

			return tch.textCell;
		}

		static void setTextCell(TextCellHolder tch, FormTextInputCell textCell) {

			tch.textCell = textCell;
		}
	}

    /*
     * messages - actions
     */

	public static class LongTextEdit extends FAINTENT {

		public LongTextEdit() {

		}

		/**
		 * The keys must match those read in initFromArguments; input_unique_id is returned by
		 * EditLongTextActivity with the result so the caller can tell which input was edited.
		 */
		public LongTextEdit(String initialText, String textTitle, int maxLength,
		                    String uniqueId, boolean enabled)
		{
			this.putExtra("input_initial_text", initialText);
			this.putExtra("title", textTitle);
			this.putExtra("input_text_max_length", maxLength);
			this.putExtra("input_unique_id", uniqueId);
			this.putExtra("input_enabled", enabled);
		}
	}
}
