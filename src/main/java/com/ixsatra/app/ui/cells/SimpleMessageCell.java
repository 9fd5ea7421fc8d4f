/*
 * Shows one line of text, given either as a literal string or as a string resource id; binding
 * uses the string when it is non-null and otherwise the resource id.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class SimpleMessageCell extends Cell {

	// Arguments
	protected String message;
	/**
	 * Stays 0 unless the int constructor is used, and is read only when message is null.
	 */
	private int messageResId;

	// MARK: Cell Overrides

	@Override
	protected BackState getBackState() {
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_simple_message;
	}

	/** Empty constructor */
	public SimpleMessageCell () {}

	// MARK: Constructors

	public SimpleMessageCell(String message) {
		this.message = message;
	}

	public SimpleMessageCell(int stringId) {
		messageResId = stringId;
	}

	// MARK: CellView

	public static class SimpleMessageCellView extends CellView<SimpleMessageCell> {

		private TextView messageView;

		public SimpleMessageCellView(Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			messageView = findView(R.id.message_text);
		}

		@Override
		protected void onCellBound() {
			// With the empty constructor, message is null and messageResId stays 0, so the else
			// branch passes 0 as the resource id.
			if (cell.message != null) {
				messageView.setText(cell.message);
			} else {
				messageView.setText(cell.messageResId);
			}
		}
	}
}
