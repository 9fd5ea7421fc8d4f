/*
 * Callbacks for when a model is changed by id, cleared, or reloaded.
 */
package com.ixsatra.app.listeners;

public interface OnModelChangeListener {
	void onModelChanged(String modelId);

	void onModelCleared();

	void onModelReloaded();
}
