/*
 * Shows a sync error row with three actions. A primary button starts a sync check. A secondary
 * button opens a link taken from resources. A tap anywhere else on the row opens the sync details
 * screen. A LoginJump intent is attached once, when the views are created, while the click
 * listeners are set again on every binding. Each button is wired only if the layout contains it.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.SyncDetailsActivity;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.SyncUtils;

public class SyncErrorCell extends Cell {

	// MARK: Cell Overrides

	@Override
	protected BackState getBackState(){
		return BackState.CONTENT;
	}

	@Override
	public int getLayoutId() {
		return R.layout.cell_sync_error;
	}

	// MARK: CellView

	public static class LoginNotificationCellView extends CellView<SyncErrorCell> {

		public LoginNotificationCellView (Cell c, Context context, ViewGroup container) {
			super(c, context, container);
		}

		@Override
		protected void onCreateViews() {
			attachIntent(new LoginJump());
		}

		@Override
		protected void onCellBound() {

			final TextView primaryView = findViewById(R.id.primary);
			// The layout may omit this view; the null check then skips wiring it instead of
			// failing.
			if (primaryView != null) {
				primaryView.setText(getResources().getString(R.string.sync_retry));
				primaryView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						SyncUtils.checkAndStartSync(getContext());
					}
				});
			}

			final TextView secondaryView = findViewById(R.id.secondary);
			if (secondaryView != null) {
				secondaryView.setText(getResources().getString(R.string.go_to_fa_builders));
				secondaryView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						// ACTION_VIEW with a parsed Uri lets the system choose an app that can
						// show the link.
						intent.setData(Uri.parse(
								getResources().getString(R.string.fa_builder_link)));
						getContext().startActivity(intent);
					}
				});
			}

			// A view holds a single click listener, so this replaces any click listener the root
			// view had before.
			getRootView().setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(getContext(), SyncDetailsActivity.class);
					getContext().startActivity(intent);
				}
			});
		}

		/**
		 * Suppresses the divider above this row.
		 */
		@Override
		protected boolean hasTopDivider () {
			return false;
		}

	}

	public static class LoginJump extends FAINTENT {}
}
