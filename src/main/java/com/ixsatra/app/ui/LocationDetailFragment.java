/*
 * Shows one location's read-only details and the actions around it. The location arrives as a
 * "location" parcelable argument in onCreate. onCreateView inflates the layout, and populateViews
 * finds the views, binds the fields and sets up the map, history and edit buttons. onResume
 * re-reads the location from the store so edits made elsewhere appear. The edit button opens
 * LocationEditActivity with request code 1, and a 96 result from it closes the host too; sync
 * events received over EventBus on the main thread close the progress dialog and either open the
 * job history or show a message.
 */
package com.ixsatra.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayoutLegacy;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Expects a "location" argument; without it populateViews and reloadLocation both return early and
 * the inflated views are never bound.
 */
public class LocationDetailFragment extends Fragment {

    private TextView nameLabel;

    private TextView primaryLabel;

    private TextView streetNameLabel;
    private TableLayout coordinatesTable;
    private TextView latitudeLabel;
    private TextView longitudeLabel;
    private ImageButton mapButton;
    private View rootView;
    /**
     * Set from the arguments, replaced by the stored copy on each reload, and handed to the edit,
     * map and history actions.
     */
    private Location location;
    private TextView localityLabel;
    private TextView postcodeLabel;
    private TextView regionLabel;
    private TextView countryLabel;
    private CustomFieldsTableLayoutLegacy customFieldsTable;
    /**
     * Closed through dismissProgress when a history sync event arrives; dismissProgress checks it
     * for null first.
     */
    protected ProgressDialog progressDialog;

    private View historyButton;
    private View editButton;

    /**
     * Checks run in order, the customer-history permission first and then connectivity, each with
     * its own two-entry alert; an intent is built only when both pass.
     */
    private View.OnClickListener historyClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (!FAWorkflowPermissions.isCustomerHistoryEnabled()) {

                showAlert(R.array.required_permissions);
            } else if (!SystemUtils.isNetworkConnected()) {

                showAlert(R.array.error_no_network);
            } else {
                // The intent targets SyncService and carries the current location, but the host
                // activity decides how to start it.
                Intent intent = new Intent(getActivity(), SyncService.class);
                intent.setAction("com.ixsatra.app.ACTION_HISTORY");
                intent.putExtra("location", location);
                // Three host types are handled, each through its own entry point; under any other
                // host the click does nothing.
                if (getActivity() instanceof LocationDetailActivity) {
                    ((LocationDetailActivity) getActivity()).startSyncIfNeeded(intent);
                } else if (getActivity() instanceof LocationListActivity) {
                    ((LocationListActivity) getActivity()).startSyncIfNeeded(intent);
                } else if (getActivity() instanceof com.ixsatra.app.locations.LocationListActivity) {
                    ((com.ixsatra.app.locations.LocationListActivity) getActivity()).launchCustomerIntent(intent);
                }
            }
        }
    };

    private View.OnClickListener mapClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            openMap(getContext());
        }
    };

    private View.OnClickListener editClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(getActivity(), LocationEditActivity.class);
            i.putExtra("location", location);
            // Request code 1 is what onActivityResult matches to recognise the edit screen's
            // result.
            startActivityForResult(i, 1);
        }

    };

    /**
     * Called when the fragment is being created
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            location = args.getParcelable("location");
        }
    }

    /**
     * Called when the fragment is being displayed by the Activity
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the view and initialise
        rootView = inflater.inflate(R.layout.fragment_location_detail, container, false);
        // Binding runs here right after inflation and again from onResume through reloadLocation,
        // so the first display binds the fields twice.
        populateViews();
        return rootView;
    }

    private void openMap(Context context) {
        // Only the uuid is passed; location is non-null here because the listener is attached only
        // after populateViews passed its null check.
        startActivity(IntentGeneratorKt.locationMapIntent(context, location.getUuid()));
    }

    private void showAlert(int messagesArrayId) {
        // The array must hold at least two strings: index 0 becomes the title and index 1 the
        // message; the OK button has no listener, so it only closes the dialog.
        String[] messages = getActivity().getResources().getStringArray(messagesArrayId);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(messages[0]);
        builder.setMessage(messages[1]);
        builder.setPositiveButton(getString(R.string.button_ok), null);
        builder.create().show();
    }

    /**
     * Populates the views with values from the passed in location spec.
     */
    private void populateViews() {
        if (location == null) {
            return;
        }

        location.geocode();

        // initViews must come first, since it looks up every view the three update calls below
        // use.
        initViews();

        updateMapButton();
        updateHistoryButton();
        updateEditButton();
    }

    private void refreshCustomFields() {
        // Reads from the current location object, so it must run after location is replaced.
        customFieldsTable.load(location, null, null, false);
    }

    private void updateEditButton() {
        // The button shows if either the update permission for locations or the model's own
        // writability allows it; the listener is attached whether it is shown or hidden.
        boolean enabled = Entities.getInstance().hasPermission("Location",
                Entities.Permissions.UPDATE, true)
                || FormHelper.isModelWritable(location);
        editButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
        editButton.setOnClickListener(editClickListener);
    }

    private void updateHistoryButton() {
        // History is offered only once the application settings are complete; otherwise the button
        // is hidden and no listener is attached here.
        if (FAApplication.isSettingsComplete()) {
            historyButton.setVisibility(View.VISIBLE);
            historyButton.setOnClickListener(historyClickListener);
        } else {
            historyButton.setVisibility(View.GONE);
        }
    }

    private void bindLocationFields() {
        // Each text label follows one rule: shown only for a non-null, non-empty value, so null or
        // "" hides it while a value of only spaces still shows.
        nameLabel.setVisibility((location.getName() != null && !location.getName().equals("")) ? View.VISIBLE : View.GONE);
        nameLabel.setText(location.getName());

        // The primary marker shows only for a billing location.
        if (location.isBilling()) {
            primaryLabel.setVisibility(View.VISIBLE);
        } else {
            primaryLabel.setVisibility(View.GONE);
        }

        streetNameLabel.setVisibility((location.getStreetName() != null && !location.getStreetName().equals("")) ? View.VISIBLE : View.GONE);
        streetNameLabel.setText(location.getStreetName());

        localityLabel.setVisibility((location.getLocality() != null && !location.getLocality().equals("")) ? View.VISIBLE : View.GONE);
        localityLabel.setText(location.getLocality());

        postcodeLabel.setVisibility((location.getPostcode() != null && !location.getPostcode().equals("")) ? View.VISIBLE : View.GONE);
        postcodeLabel.setText(location.getPostcode());

        regionLabel.setVisibility((location.getRegion() != null && !location.getRegion().equals("")) ? View.VISIBLE : View.GONE);
        regionLabel.setText(location.getRegion());

        countryLabel.setVisibility((location.getCountry() != null && !location.getCountry().equals("")) ? View.VISIBLE : View.GONE);
        countryLabel.setText(location.getCountry());

        if (location.isUseLatLng()) {
            // Coordinates
            coordinatesTable.setVisibility(View.VISIBLE);
            // "%f" in the device locale gives six decimals: a latitude of 51.5 reads "51.500000",
            // or "51,500000" under a locale with a decimal comma.
            latitudeLabel.setText(String.format(Locale.getDefault(), "%f", location.getLat()));
            longitudeLabel.setText(String.format(Locale.getDefault(), "%f", location.getLng()));
        } else {
            coordinatesTable.setVisibility(View.GONE);
        }
    }

    private void updateMapButton() {
        // Without coordinates the map button stays in the layout but is disabled.
        if (location.getLatLng() != null) {
            // Map button
            mapButton.setOnClickListener(mapClickListener);
            mapButton.setEnabled(true);
        } else {
            mapButton.setEnabled(false);
        }
    }

    /**
     * Opens the alert dialog for the location history with the given message
     */
    private void showHistoryDialog(String errorMessage) {
        // The dialog class belongs to AssetFragment; the text is passed to it under the
        // "error_message" argument.
        AssetFragment.AlertNoHistoryDialogFragment noHistoryDialogFragment = new AssetFragment.AlertNoHistoryDialogFragment();
        Bundle args = new Bundle();
        args.putString("error_message", errorMessage);
        noHistoryDialogFragment.setArguments(args);
        noHistoryDialogFragment.show(getFragmentManager(), "dialog");
    }

    /**
     * Updates the UI contents with refreshed data
     */
    protected void reloadLocation() {
        // Re-reads by uuid so changes saved on the edit screen appear on return. The stored copy
        // replaces the in-memory one when the store still holds it.
        if (location == null) {
            return;
        }
        Location stored = FaDataStores.getInstance().locationStore.get(location.getUuid());
        if (stored == null) {
            return;
        }
        location = stored;
        // Rebinds from the stored copy; the views already exist because onResume runs after
        // onCreateView.
        bindLocationFields();
        refreshCustomFields();
        updateEditButton();
        updateHistoryButton();
    }

    /**
     * Passes the location edit intent result to the parent activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 96, which LocationEditActivity sets after a deletion, closes this screen and
        // forwards 96 to the caller; other results for this request are left to the reload in
        // onResume.
        if (requestCode == 1) {
            if (resultCode == 96) {
                getActivity().setResult(96);
                getActivity().finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering happens only here, so the fragment keeps receiving sync events while
        // paused or stopped.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Handles sync service events
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SyncService.SyncMessage message) {
        Log.d(LocationDetailFragment.class.getSimpleName(), message.event + " - " + message.text + " - " + message.payload);

        // SYNC_DISMISS carries the location in its payload; it is cast to Location and passed,
        // flagged as history, to JobsActivity.
        if (message.event == FAConstants.SYNC_EVENT.SYNC_DISMISS) {
            dismissProgress();
            Intent i = new Intent(getActivity(), JobsActivity.class);
            i.putExtra("is_history", true);
            i.putExtra("location", (Location) message.payload);
            getActivity().startActivity(i);
        } else if (message.event == FAConstants.SYNC_EVENT.HISTORY_OF_LOCATION) {
            dismissProgress();
            showHistoryDialog(message.text);
        } else if (message.event == FAConstants.SYNC_EVENT.HISTORY_ERROR) {

            dismissProgress();
            // Check network connectivity
            if (!SystemUtils.isNetworkConnected()) {
                String error = "Connectivity error during the history request for this location.";
                showHistoryDialog(error);
            } else {
                // Some other error, just show the message
                String error = message.text;
                showHistoryDialog(error);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The isRegistered check stops repeated resumes from registering twice, which EventBus
        // refuses with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Reloading on every resume is what brings back changes saved on the edit screen.
        reloadLocation();
    }

    protected void dismissProgress() {
        // Needs a host activity and a dialog that is showing; otherwise nothing happens.
        if (getActivity() != null && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void initViews() {
        nameLabel = (TextView) rootView.findViewById(R.id.store_name);
        primaryLabel = (TextView) rootView.findViewById(R.id.store_org);
        // Field names and view ids differ: streetNameLabel sits on location_type, localityLabel on
        // location_address and postcodeLabel on location_city.
        streetNameLabel = (TextView) rootView.findViewById(R.id.location_type);
        localityLabel = (TextView) rootView.findViewById(R.id.location_address);
        postcodeLabel = (TextView) rootView.findViewById(R.id.location_city);
        regionLabel = (TextView) rootView.findViewById(R.id.location_region);
        countryLabel = (TextView) rootView.findViewById(R.id.location_country);
        coordinatesTable = (TableLayout) rootView.findViewById(R.id.coordinates_table);
        latitudeLabel = (TextView) rootView.findViewById(R.id.latitude);
        longitudeLabel = (TextView) rootView.findViewById(R.id.longitude);
        mapButton = (ImageButton) rootView.findViewById(R.id.store_map_button);
        historyButton = rootView.findViewById(R.id.location_history);
        editButton = rootView.findViewById(R.id.edit_button);
        // Forced visible here; updateEditButton, which populateViews calls afterwards, sets the
        // final visibility.
        editButton.setVisibility(View.VISIBLE);
        customFieldsTable = (CustomFieldsTableLayoutLegacy) rootView.findViewById(R.id.custom_fields);
        bindLocationFields();
    }
}
