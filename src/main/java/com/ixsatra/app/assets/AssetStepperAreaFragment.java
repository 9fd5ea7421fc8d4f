/*
 * Captures a free-text area value as one step of a stepper flow and writes it into the asset JSON
 * under "area". onAttach requires the host activity to implement IStepperFragmentListener. The
 * view is inflated in onCreateView and its text field is bound in onViewCreated, so putArea works
 * only after that. The step always reports itself complete and ignores editability.
 */
package com.ixsatra.app.assets;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.IStepperFragmentListener;
import com.ixsatra.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStepperAreaFragment extends Fragment implements IStepperFragment {

    IStepperFragmentListener listener;
    View rootView;
    TextView areaText;

    public static AssetStepperAreaFragment newInstance() {
        return new AssetStepperAreaFragment();
    }

    /**
     * Must run only after onViewCreated has bound areaText. The value stored is the text view's
     * current CharSequence as-is, so an empty field still adds the key.
     */
    public void putArea(JSONObject asset) {
        try {
            asset.put("area", areaText.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is rethrown with the activity's description, so a host that lacks the
        // listener interface fails at attach time rather than later.
        try {
            listener = (IStepperFragmentListener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement IStepperFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_asset_add_area, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        // Keeps the soft keyboard hidden whenever this step is shown.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    protected void initViews() {
        bindViews();
    }

    protected void bindViews() {
        areaText = (TextView) rootView.findViewById(R.id.area);
    }

    @Override
    public boolean isComplete() {
        // No validation: an empty area never blocks the step.
        return true;
    }

    @Override
    public void setEditable(boolean isEditable) {

    }
}
