/*
 * A footer cell with a primary button and an optional secondary button. The primary button always
 * calls onResumeHook on the parent fragment. When showSecondary is set, the secondary button is
 * shown and forwards clicks to the cell's secondaryAction.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class JumpCell extends Cell {


	/**
	 * Read on each bind; it decides whether the secondary button is visible and wired.
	 */
	public boolean showSecondary;
	/**
	 * Must be non-null when showSecondary is true, because the click handler calls it without a
	 * check.
	 */
	public View.OnClickListener secondaryAction;


	public JumpCell() {
		super();
	}


	/*implementations*/

	@Override
	public int getLayoutId(){
		return R.layout.cell_jumps;
	}

	public static class JumpCellView extends CellView<JumpCell> {

		private Button primaryButton;
		private Button secondaryButton;


		public JumpCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			primaryButton = (Button) findView(R.id.cell_jumps_primary);
			secondaryButton = (Button) findView(R.id.cell_jumps_secondary);
		}

		@Override
		protected void onCellBound() {

			primaryButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Re-runs the parent fragment's resume hook directly, without going through
					// any navigation intent.
					getParentFragmentIKnowWhatImDoing().onResumeHook();
				}
			});

			// The listener looks up cell.secondaryAction when the click happens, not when the view
			// is bound, so replacing the action without rebinding still takes effect.
			if (cell.showSecondary) {
				secondaryButton.setVisibility(View.VISIBLE);
				secondaryButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						cell.secondaryAction.onClick(view);
					}
				});


			} else {
				// INVISIBLE rather than GONE keeps the button's space in the layout, so the
				// primary button does not move when the secondary one is hidden.
				secondaryButton.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		protected boolean hasTopDivider() {
			return false;
		}

		@Override
		protected boolean hasDualPaneMargins() {
			return false;
		}
	}

	@Override
	protected BackState getBackState() {
		return BackState.NONE;
	}

}
