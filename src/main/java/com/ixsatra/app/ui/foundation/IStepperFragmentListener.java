package com.ixsatra.app.ui.foundation;

import com.ixsatra.app.data.models.Asset;

import org.json.JSONObject;

/**
 * Host of step fragments: it supplies the asset and the step data, collects values by key,
 * shows loading and hears when a step becomes valid or invalid.
 */
public interface IStepperFragmentListener
{
	Asset getAsset();
	void putValue(String key, String value);
	JSONObject getStepData();
	void setLoading(boolean loading);
	void onStepValidityChanged(boolean valid);
}
