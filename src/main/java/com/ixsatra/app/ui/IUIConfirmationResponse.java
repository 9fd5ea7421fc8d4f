/*
 * Callback run when the user confirms, given the id of the confirmed message.
 */
package com.ixsatra.app.ui;

public interface IUIConfirmationResponse {

	void onConfirmed(int messageId);
}
