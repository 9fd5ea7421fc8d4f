/*
 * Shows and edits the basic record fields and custom fields of the asset that the host stepper
 * activity supplies. onAttach takes the host as the stepper listener and gets the asset from it.
 * onViewCreated then runs initViews, which binds the views, attaches every asset custom field
 * declaration to the asset, fills the custom field table and wires the add-fields button. Edits to
 * the name report step validity to the host, and the custom-field picker (request 21) and the
 * barcode scanner (request 79) return through onActivityResult. populateJson copies the entered
 * values into a JSON object that the caller supplies.
 */
package com.ixsatra.app.assets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.ui.CustomFieldsAvailableActivity;
import com.ixsatra.app.ui.foundation.IStepperFragment;
import com.ixsatra.app.ui.foundation.IStepperFragmentListener;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.github.clans.fab.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Map;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetStepperRecordFragment extends Fragment implements
    View.OnClickListener, IStepperFragment {

  CustomFieldsTableLayout customFieldsTable;
  FloatingActionButton customFieldsFab;
  /**
   * Taken from the host in onAttach, so it is set before any view exists; every custom field
   * update and table load works on this object.
   */
  Asset asset;
  View rootView;
  TextView nameText, makeText, modelText, serialNumberText, manufacturerText;
  EditText descriptionEdit, manufacturerNotesEdit, maintenanceNotesEdit;
  /**
   * The host activity, cast in onAttach; the name watcher sends it step validity.
   */
  IStepperFragmentListener stepperListener;

  private void setupCustomFieldsFab() {
    customFieldsFab = rootView.findViewById(R.id.scan_fab);
    // This class always returns true; a subclass that returns false leaves the button bound but
    // without a click listener.
    if (canAddCustomFields()) {

      customFieldsFab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent =
              new Intent(getActivity(),
                  CustomFieldsAvailableActivity.class);

          // The asset goes to the picker under instance_custom_field; the picker's chosen uuids
          // come back in onActivityResult under request code 21.
          intent.putExtra("instance_custom_field",
              asset);

          // 21: request code for adding custom fields
          startActivityForResult(intent, 21);

          // Called straight after starting the picker so the custom animation replaces the default
          // transition.
          getActivity().overridePendingTransition(
              R.anim.activity_element_back_to_flow_animate_from_center,
              R.anim.activity_element_back_to_flow_animate_to_bottom);
        }
      });
    }
  }

  private void setupCustomFieldsTable() {
    // Uses the same loadData arguments as the reload after the picker returns, so both paths
    // render the table the same way.
    customFieldsTable.setAutoSave(false);
    customFieldsTable.setDeletionEnabled(true);
    customFieldsTable.loadData(asset, null, null, true);
  }

  /**
   * Sets the error text, error state and hint style together, so the hint colour always matches
   * whether an error is shown.
   */
  public void showNameError(boolean error) {
    TextInputLayout group = rootView.findViewById(R.id.asset_record_name_group);

    if (error) {
      group.setError(getString(R.string.error_name_hint));

      group.setErrorEnabled(true);

      group.setHintTextAppearance(R.style.TextInputLayout_Hint_Active_Error);
    } else {
      group.setError("");

      group.setErrorEnabled(false);

      group.setHintTextAppearance(R.style.TextInputLayout_Hint_Active);
    }
  }

  @Override
  public boolean isComplete() {
    // Uses the same rule as the name watcher: false before bindViews has run or while the name is
    // empty.
    return (nameText != null) && (nameText.getText().length() > 0);
  }

  @Override
  public void setEditable(boolean isEditable) {
  }

  /**
   * Applies all asset field declarations, not just a chosen subset; a failure is only logged here,
   * while the picker path also shows a toast.
   */
  protected void loadCustomFields() {
    ArrayList<String> values = collectCustomFieldUuids();

    try {
      CustomFieldUtils.updateModelFields(values, asset, false);
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (CustomFieldInstance.CustomFieldInstanceInvalidException e) {
      e.printStackTrace();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results other than OK return before the switch, so for any request code super never sees
    // them.
    if (resultCode != Activity.RESULT_OK) return;

    switch (requestCode) {
      case 21: {
        // Coming back from the Add Custom Fields Screen

        ArrayList<String> uuids = data.getStringArrayListExtra(
            "custom_field_declaration_uuids");

        // A result without the uuid list returns without touching the asset or the table.
        if (uuids == null) return;

        try {
          CustomFieldUtils.updateModelFields(uuids, asset, false);
        } catch (JSONException e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), R.string.msg_error_updating_custom_fields, Toast.LENGTH_SHORT).show();
        } catch (CustomFieldInstance.CustomFieldInstanceInvalidException e) {
          e.printStackTrace();
          Toast.makeText(getActivity(), R.string.msg_error_updating_custom_fields, Toast.LENGTH_SHORT).show();
        }

        // Runs even after a failed update, so the table always reflects the asset's current
        // fields.
        customFieldsTable.loadData(asset, null, null, true);

        break;
      }

      case 79: {
        // Coming back from the barcode scanner
        serialNumberText.setText(data.getStringExtra("barcode"));
        // Forces a redraw after the serial number is replaced with the scanned value.
        serialNumberText.invalidate();
        break;
      }

      default: {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
  }

  @Override
  @SuppressWarnings("ConstantConditions")
  public void onAttach(Context activity) {
    super.onAttach(activity);

    try {
      // A host that does not implement the listener fails here with a clearer message instead of
      // failing later on first use.
      stepperListener = (IStepperFragmentListener) getActivity();
      asset = stepperListener.getAsset();
    } catch (ClassCastException e) {
      throw new ClassCastException(getActivity().toString() + " must implement IStepperFragmentListener");
    }
  }

  @Override
  public void onClick(View v) {
    // Only the scan button is registered with this listener, in bindViews.
    switch (v.getId()) {
      case R.id.scan_asset_serial_button:
        startActivityForResult(new Intent(this.getContext(), ScannerActivity.class),
            79);
        break;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container.
    rootView = inflater.inflate(R.layout.fragment_stepper_asset_name,
        container,
        false);

    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    // Must run here rather than in onCreateView's caller chain earlier, since every lookup goes
    // through rootView.
    initViews();

    // Keep the soft keyboard hidden
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
  }

  /**
   * Fills the caller's object in place. A JSONException partway through leaves earlier keys set
   * and later ones missing. The single-line fields are stored as the CharSequence from getText,
   * while the notes are stored via toString.
   */
  public void populateJson(JSONObject jAsset) {
    // Basic Info
    try {
      jAsset.put("name", nameText.getText());
      jAsset.put("description", descriptionEdit.getText().toString());
      jAsset.put("maintenance_notes", maintenanceNotesEdit.getText().toString());

      jAsset.put("make", makeText.getText());
      jAsset.put("manufacturer", manufacturerText.getText());
      jAsset.put("manufacturer_notes", manufacturerNotesEdit.getText().toString());
      jAsset.put("model", modelText.getText());
      jAsset.put("serial_number", serialNumberText.getText());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * Collects the uuids of the custom field declarations for assets
   */
  protected ArrayList<String> collectCustomFieldUuids() {
    // Returns an empty list when no asset declarations exist; the order follows the map's value
    // iteration.
    ArrayList<String> uuids = new ArrayList<>();

    Map<String, CustomFieldDeclaration> customFields = Entities.getInstance().getCustomFieldDeclarations("Asset");
    if (customFields.size() > 0) {
      ArrayList<CustomFieldDeclaration> declarations = new ArrayList<>();
      for (CustomFieldDeclaration customDec : customFields.values()) {
        declarations.add(customDec);

        uuids.add(customDec.getUuid());
      }
    }

    return uuids;
  }

  protected void initViews() {
    // bindViews must come first because the later steps use customFieldsTable and rootView
    // lookups. Fields are attached to the asset before the table loads so that the table shows
    // them.
    bindViews();
    loadCustomFields();
    setupCustomFieldsTable();
    setupCustomFieldsFab();
  }

  protected void bindViews() {
    // Basic Info
    nameText = rootView.findViewById(R.id.asset_record_name_edittext);
    makeText = rootView.findViewById(R.id.asset_record_make_edittext);
    modelText = rootView.findViewById(R.id.asset_record_model_edittext);
    serialNumberText = rootView.findViewById(R.id.asset_record_serial_number_edittext);
    manufacturerText = rootView.findViewById(R.id.asset_record_manufacturer_edittext);
    descriptionEdit = rootView.findViewById(R.id.asset_record_description_edittext);
    manufacturerNotesEdit = rootView.findViewById(R.id.asset_record_manufacturer_notes_edittext);
    maintenanceNotesEdit = rootView.findViewById(R.id.asset_record_maintenance_notes_edittext);

    TextView header = rootView.findViewById(R.id.header_title);
    header.setText(R.string.tab_header_basic);

    rootView.findViewById(R.id.scan_asset_serial_button).setOnClickListener(this);

    customFieldsTable = rootView.findViewById(R.id.fragment_asset_record_fields_table);

    // Reports on every edit, so typing the first character sends true and deleting the last one
    // sends false.
    nameText.addTextChangedListener(new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        if (stepperListener != null) {
          stepperListener.onStepValidityChanged(s.length() > 0);
        }
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    });
  }

  /**
   * Hook for subclasses; the default allows adding fields.
   */
  protected boolean canAddCustomFields() {
    return true;
  }
}
