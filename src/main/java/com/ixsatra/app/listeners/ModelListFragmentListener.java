package com.ixsatra.app.listeners;

/**
 * Listener notified when the user selects one of the model objects in a list.
 */
public interface ModelListFragmentListener {

	/*
	Supplies the model type name and the uuid of the object that was tapped/selected.
	 */
	void onModelSelected(String modelTypeName, String uuid);

}
