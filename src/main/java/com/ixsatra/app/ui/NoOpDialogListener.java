/*
 * Shared do-nothing dialog button listener for buttons that need no action beyond the dialog
 * closing.
 */
package com.ixsatra.app.ui;

import android.content.DialogInterface;

final class NoOpDialogListener implements DialogInterface.OnClickListener {

	public static final NoOpDialogListener instance = new NoOpDialogListener();

	@Override
	public final void onClick(DialogInterface dialog, int id) {
	}
}
