/*
 * Callback receiving the string the user entered for an input request.
 */
package com.ixsatra.app.ui;

public interface IUIInputResponse {

	void onInput(String inputValue);
}
