package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayoutLegacy;
import com.ixsatra.app.widgets.RowEditText;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implementation of content view for CustomerDetails screen.
 */
public class CustomerDetailsActivityFragmentLegacy extends Fragment {

    private Customer customer;
    /**
     * Set once in onCreate and never refreshed by reloadCustomer, so the map button reflects the
     * locations first passed in.
     */
    Location[] locations = null;
    private View rootView, callButton, mapButton, editButton;
    /**
     * Second read of the same "customer" argument. It is the baseline for saveCustomerIfChanged
     * and is not changed after onCreate.
     */
    private Customer originalCustomer;
    private TextView nameText, phoneText, emailText, mobileText;
    private TextView locationCountText, contactCountText, assetCountText;
    private ImageView iconImage;
    private TextView iconLabel;
    private RowEditText notesField;
    private FloatingActionButton addCustomFieldButton;

    private CustomFieldsTableLayoutLegacy customFieldsTable;

    public CustomerDetailsActivityFragmentLegacy() {
    }

    /**
     * Listens for changes in the notes EditText associated with the customers notes field.
     * Every time its text changes, the modified field is updated into {@link #customer}
     */
    private TextWatcher notesWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // Every text change is copied into customer. On pause, saveCustomerIfChanged sees the
            // difference from originalCustomer and stores it.
            customer.setNotes(charSequence.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Reloads {@link #customer} from the store and binds its details to the views.
     * Does nothing if there is no customer or it is no longer stored.
     */
    private void reloadCustomer() {
        // The first check guards getUuid. The second covers a customer no longer in the store,
        // which keeps the current customer and leaves the views as they were.
        if (customer == null) return;
        Customer stored = FaDataStores.getInstance().customerStore.get(customer.getUuid());
        if (stored == null) return;
        customer = stored;
        bindCustomerDetails();
        loadRelatedCounts();
        // Runs after the store reload, so the field shows the stored notes. onPause saves edits
        // before the next onResume reload overwrites the field.
        bindNotes();
        bindCustomerIcons();
        refreshCustomFields();
    }

    /**
     * Fills the respective TextViews with the customer details
     */
    private void bindCustomerDetails(){
        // Values are set as they are, blank or not. No row is hidden here, unlike the call button,
        // which is disabled for a blank phone.
        nameText.setText(customer.getName());
        phoneText.setText(customer.getTelno());
        emailText.setText(customer.getEmail());
        mobileText.setText(customer.getTelno());
    }

    /**
     * Fills the notes field with the customer notes
     */
    private void bindNotes(){
        notesField.setText(customer.getNotes());
    }

    /**
     * Shows the status icon and label when the customer has one; hides them otherwise.
     */
    private void  bindCustomerIcons(){
        // INVISIBLE keeps the icon's space in the layout, so the surrounding views do not shift
        // when the icon comes and goes.
        if (customer.isOnHold()){
            iconImage.setVisibility(View.VISIBLE);
            iconLabel.setVisibility(View.VISIBLE);
        }else {
            iconImage.setVisibility(View.INVISIBLE);
            iconLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Loads the {@link #locationCountText}, {@link #contactCountText}, and
     * {@link #assetCountText} with the count retrieved from the database's stores
     */
    private void loadRelatedCounts() {
        FaDataStores stores = FaDataStores.getInstance();

        // This local shadows the locations field, which is left unchanged. Each iterator is closed
        // right after its count is read.
        IResultIterator<Location> locations = stores.locationStore.getLocationsForCustomer(customer);
        int locationCount = locations.getCount();
        locations.close();

        IResultIterator<Contact> contacts = stores.contactStore.findByCustomer(customer);
        int contactCount = contacts.getCount();
        contacts.close();

        IResultIterator<Asset> assets = stores.assetStore.queryByCustomer(customer);
        int assetCount = assets.getCount();
        assets.close();

        // Appending "" turns the int into text. A bare int would make setText look up a string
        // resource id.
        locationCountText.setText(locationCount + "");
        contactCountText.setText(contactCount + "");
        assetCountText.setText(assetCount + "");
    }

    /**
     * Click listener for the email text.
     */
    private View.OnClickListener emailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String email_address = customer.getEmail();
            ActivityHelper.sendEmail(getContext(), email_address);
        }
    };

    /**
     * Click listener for the mobile phone text.
     */
    private View.OnClickListener mobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mobile_phone = customer.getTelno();
            ActivityHelper.dialNumber(getContext(), mobile_phone);
        }
    };

    /**
     * Click listener for the edit button.
     */
    private View.OnClickListener editClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent customerEditPage = new android.content.Intent(getContext(), CustomerEditDetailsActivity.class);
            customerEditPage.putExtra("customer", customer);
            // Request code 1 sends the edit screen's result to the case 1 branch of
            // onActivityResult.
            startActivityForResult(customerEditPage, 1);
        }
    };

    /**
     * Click listener for the phone button.
     */
    private View.OnClickListener phoneClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String phone = customer.getTelno();
            ActivityHelper.dialNumber(getContext(), phone);
        }
    };

    /**
     * Click listener for the map button.
     */
    private View.OnClickListener mapClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (locations == null) return;
            ArrayList<String> locationUuids = new ArrayList<String>();
            for (Location location: locations){
                locationUuids.add(location.getUuid());
            }
            // An empty uuid list shows an alert. Without a fragment manager, it falls through and
            // opens the map with the empty list.
            if (locationUuids.size() == 0 && getFragmentManager() != null){
                AlertDialogFragment.newInstance(R.array.customer_no_locations).show(getFragmentManager(), "Alert");
            }else {
               if (getContext() != null) {
                   // The customer_locations string is passed along with the uuids.
                   Intent mapPage = IntentGeneratorKt.locationMapIntentForUuidsWithExtra(getContext(), locationUuids, getResources().getString(R.string.customer_locations));
                   startActivity(mapPage);
               }
            }
        }
    };

    /**
     * Adds the custom field declarations with the given UUIDs to {@link #customer}
     * and refreshes the custom fields table.
     *
     * @param declarationUuids a ArrayList of CustomFieldDeclaration UUIDs to set
     */
    private void addCustomFieldDeclarations(ArrayList<String> declarationUuids) {
        try {
            // The table is refreshed only when saveFields succeeds. A failure is shown as a toast
            // and recorded.
            CustomFieldUtils.saveFields(declarationUuids, customer);
            refreshCustomFields();
        } catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
            Toast.makeText(getActivity(), R.string.supplied_data_corrupt, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(e);
            Log.e("Ixsatra", e.getMessage());
        }
    }

    /**
     * Stores {@link #customer} in the customer store
     * only if it differs from {@link #originalCustomer}
     */
    private void saveCustomerIfChanged() {
        // Precondition: originalCustomer is non-null, which holds only when onCreate found a
        // "customer" argument.
        if (!originalCustomer.equals(customer))
            FaDataStores.getInstance().customerStore.save(customer);
    }

    /**
     * Updates the active call button features. If the {@link #customer} doesn't have a phone
     * number associated with him this button will be disabled; in any case the
     * {@link #phoneClickListener} will listen for onClick events
     */
    private void bindCallButton() {
        // A blank phone disables the button. The listener is attached either way.
        callButton.setEnabled(!StringUtils.isBlank(customer.getTelno()));
        callButton.setOnClickListener(phoneClickListener);
    }

    /**
     * Loads the custom fields table with the {@link #customer}.
     */
    private void refreshCustomFields() {
        customFieldsTable.load(customer, null, null, false);
    }

    /**
     * Updates the edit button. If the logged user doesn't have <code>UPDATE</code>
     * permission on customers and the customer is not writable, {@link #editButton} will have
     * its visibility set to <code>GONE</code>; otherwise it is visible. In any case the
     * {@link #editClickListener} will listen for onClick events
     */
    private void bindEditButton() {
        // Hidden only when the user lacks UPDATE permission and FormHelper also reports the
        // customer not writable.
        if (!Entities.getInstance().hasPermission("Customer", Entities.Permissions.UPDATE, true)
                && !FormHelper.isModelWritable(customer))
            editButton.setVisibility(View.GONE);
        else editButton.setVisibility(View.VISIBLE);
        editButton.setOnClickListener(editClickListener);
    }

    /**
     * Sets the {@link #emailClickListener} on the email TextView.
     */
    private void bindEmailButton() {
        emailText.setOnClickListener(emailClickListener);
    }

    /**
     * Hides the add-custom-field card and binds the {@link #addCustomFieldButton} to start a
     * {@link CustomFieldsAvailableActivity} for the {@link #customer}
     */
    private void bindAddCustomFieldButton() {
        // The card is hidden on every bind, while the button is still given a listener below.
        rootView.findViewById(R.id.customer_fragment_card_add_custom_fields).setVisibility(View.GONE);
        addCustomFieldButton.setEnabled(false);
        addCustomFieldButton.setOnClickListener(null);
        addCustomFieldButton.setEnabled(true);
        addCustomFieldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent customFieldsAvailable = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
                customFieldsAvailable.putExtra("instance_custom_field", customer);
                // Request code 21 sends the picker's result to the case 21 branch of
                // onActivityResult, which adds the chosen declarations.
                startActivityForResult(customFieldsAvailable, 21);
                getActivity().overridePendingTransition(R.anim.push_in_bottom, R.anim.push_out_top);
            }
        });
    }

    /**
     * Updates the active map button features. If none of the {@link #locations}
     * has coordinates this button will be disabled; otherwise the button will be
     * enabled and the {@link #mapClickListener} will listen for onClick events
     */
    private void bindMapButton() {
        // One location with coordinates is enough to enable the button. Null or empty locations
        // leave it disabled.
        boolean hasMapData = false;
        if (locations != null) {
            for (Location loc : locations) {
                if (loc.getLatLng() != null) {
                    hasMapData = true;
                    break;
                }
            }
        }

        if (hasMapData) {
            mapButton.setEnabled(true);
            mapButton.setOnClickListener(mapClickListener);
        } else mapButton.setEnabled(false);
    }


    /**
     * Sets the {@link #mobileClickListener} on the mobile number TextView.
     */

    private void bindMobileButton(){
        mobileText.setOnClickListener(mobileClickListener);
    }

    /**
     * Setups the {@link #notesField} with the {@link #notesWatcher} listener; it also assigns
     * the default title and hint values.
     */
    private void setupNotesField() {
        // The watcher is attached before bindNotes fills the field.
        notesField.setTextWatcher(notesWatcher);
        notesField.setTitle(R.string.notes);
        notesField.setHint(R.string.customer_notes_hint);
        bindNotes();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 21:
                // Only RESULT_OK with a non-null uuid list adds fields.
                if (resultCode != Activity.RESULT_OK) return;
                ArrayList<String> added = data.getStringArrayListExtra("custom_field_declaration_uuids");
                if (added == null) return;
                addCustomFieldDeclarations(added);
                break;

            case 1:
                // Response 96 from the edit screen is passed up: the host activity gets the same
                // result code and finishes. Any other response keeps this screen open.
                if(resultCode == 96){
                    if(getActivity() != null) {
                        getActivity().setResult(96);
                        getActivity().finish();
                    }
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();

        if (b != null) {
            customer = b.getParcelable("customer");
            originalCustomer = b.getParcelable("customer");
            // Without a customer, locations stays null, and the map listener returns early.
            if (customer != null)
                locations = customer.getLocations();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupViews, which finds every view through it.
        rootView = inflater.inflate(R.layout.fragment_customer_details_legacy, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        // Saves before super.onPause, so notes typed into the field reach the store when the
        // fragment leaves the foreground.
        saveCustomerIfChanged();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, so the views show the stored customer, including edits saved
        // by the edit screen while paused.
        reloadCustomer();
    }

    protected void setupViews() {
        if (customer == null)
            return;
        // Must run first, because every bind step below uses the views it assigns.
        findViews();
        bindAddCustomFieldButton();
        bindEmailButton();
        bindMobileButton();
        bindCallButton();
        bindEditButton();
        bindMapButton();
        setupNotesField();
        refreshCustomFields();
        // Reloads from the store last, so details, counts, notes, icons and custom fields show the
        // stored customer instead of the argument copy.
        reloadCustomer();
    }

    protected void findViews() {
        View view = rootView;
        nameText = view.findViewById(R.id.customer_fragment_name);
        phoneText = view.findViewById(R.id.customer_fragment_date_calling);
        emailText = view.findViewById(R.id.customer_fragment_email);
        mobileText = view.findViewById(R.id.customer_mobile);

        locationCountText = view.findViewById(R.id.locations_count);
        contactCountText = view.findViewById(R.id.contacts_count);
        assetCountText = view.findViewById(R.id.assets_count);

        callButton = view.findViewById(R.id.customer_details_call);

        mapButton = view.findViewById(R.id.left_customer_map_button);

        editButton = view.findViewById(R.id.customer_details_edit_button);

        iconImage = view.findViewById(R.id.customer_details_icon_img);

        iconLabel = view.findViewById(R.id.customer_icon_label_text);

        notesField = view.findViewById(R.id.notes_edit_field);

        addCustomFieldButton = view.findViewById(R.id.customer_fragment_flb_add_custom_fields);

        customFieldsTable = view.findViewById(R.id.customer_edit_table_layout);
    }
}
