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

import com.ixsatra.app.R;
import com.ixsatra.app.base.BaseFragment;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.listeners.OnModelChangeListener;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Implementation of content view for CustomerDetails screen.
 */
public class CustomerDetailsActivityFragment extends BaseFragment {

    private Customer customer;
    /**
     * Taken once from the argument customer in onCreate. onDataChanged replaces customer but not
     * this array, so the map button keeps using the locations that were first passed in.
     */
    Location[] locations = null;
    private View rootView, callButton, mapButton, editButton;
    /**
     * Second read of the same "customer" argument. It is the baseline that saveCustomerIfChanged
     * compares against, and nothing in this class changes it after onCreate.
     */
    private Customer originalCustomer;
    private TextView nameText, phoneText, emailText, mobileText;
    private TextView locationCountText, contactCountText, assetCountText;
    private TextView notesText;

    private CustomFieldsTableLayout customFieldsTable;

    public CustomerDetailsActivityFragment() {
        // Notes watcher that copies the text into the customer's notes; it is not attached to any view.
        new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                customer.setNotes(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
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
            // Request code 1 sends the edit screen's result to the case 1 branch of
            // onActivityResult.
            customerEditPage.putExtra("customer", customer);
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
            // bindMapButton attaches this listener only when at least one location has
            // coordinates, so reaching here with null locations is a no-op.
            if (locations == null) return;
            ArrayList<String> locationUuids = new ArrayList<String>();
            for (Location location: locations){
                locationUuids.add(location.getUuid());
            }
            // An empty uuid list shows an alert instead of the map. When there is no fragment
            // manager, it falls through to the map branch with the empty list.
            if (locationUuids.size() == 0 && getFragmentManager() != null){
                AlertDialogFragment.newInstance(R.array.customer_no_locations).show(getFragmentManager(), "Alert");
            }else {
               // A detached fragment has no context, so the click is ignored.
               if (getContext() != null) {
                   Intent mapPage = IntentGeneratorKt.locationMapIntentForUuids(getContext(), locationUuids);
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
        // The table is refreshed only when saveFields succeeds. A failure is shown as a toast and
        // recorded, and no refresh happens.
        try {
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
        // "customer" argument. The store write is skipped when Customer.equals reports no change.
        if (customer != null && !originalCustomer.equals(customer))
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
        customFieldsTable.loadData(customer, null, null, false);
    }

    /**
     * Updates the edit button. If the logged user doesn't have <code>UPDATE</code>
     * permission on customers and the customer is not writable, {@link #editButton} will have
     * its visibility set to <code>GONE</code>; otherwise it is visible. In any case the
     * {@link #editClickListener} will listen for onClick events
     */
    private void bindEditButton() {
        // The button is hidden only when both checks fail. A user without UPDATE permission still
        // sees it if FormHelper reports the customer writable.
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
     * Updates the active map button features. If none of the {@link #locations}
     * has coordinates this button will be disabled; otherwise the button will be
     * enabled and the {@link #mapClickListener} will listen for onClick events
     */
    private void bindMapButton() {
        // One location with coordinates is enough to enable the button. Null or empty locations
        // leave it disabled with no listener set here.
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
     * Kept as its own setup step. It only delegates to showNotes, which onDataChanged also calls.
     */
    private void bindNotes() {
        showNotes();
    }

    /**
     * Fills the {@link #nameText} with the {@link #customer}'s name,
     * the {@link #mobileText} with the Customers mobile phone number,
     * the {@link #emailText} with the Customers email address and
     * the {@link #phoneText} with the Customers phone number.
     * The layout of each blank value is hidden.
     */
    private void bindCustomerDetails(){

        nameText.setText(customer.getName());
        // Each row's container is hidden for a blank value and shown again otherwise, so a reload
        // can restore a row hidden earlier. Text is set only when the row is shown, so a hidden
        // row keeps its previous text.
        if (StringUtils.isBlank(customer.getTelno())){
            rootView.findViewById(R.id.customer_fragment_date_calling_layout).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.customer_fragment_date_calling_layout).setVisibility(View.VISIBLE);
            phoneText.setText(customer.getTelno());
        }
        if (StringUtils.isBlank(customer.getEmail())){
            rootView.findViewById(R.id.customer_fragment_email_layout).setVisibility(View.GONE);
        }else {
            rootView.findViewById(R.id.customer_fragment_email_layout).setVisibility(View.VISIBLE);
            emailText.setText(customer.getEmail());
        }
        if (StringUtils.isBlank(customer.getTelno())){
            rootView.findViewById(R.id.customer_mobile_layout).setVisibility(View.GONE);
        }else {
            rootView.findViewById(R.id.customer_mobile_layout).setVisibility(View.VISIBLE);
            mobileText.setText(customer.getTelno());
        }
    }

    /**
     * Fills the {@link #notesText} with the {@link #customer}'s notes
     */
    private void showNotes(){
        notesText.setText(customer.getNotes());
    }

    /**
     * Loads the {@link #locationCountText}, {@link #contactCountText}, and
     * {@link #assetCountText} with the count retrieved from the database's stores
     */
    private void loadRelatedCounts() {
        FaDataStores stores = FaDataStores.getInstance();

        // This local shadows the locations field, and the field is not updated here. Each iterator
        // is closed right after its count is read, so only one is open at a time.
        IResultIterator<Location> locations = stores.locationStore.getLocationsForCustomer(customer);
        int locationCount = locations.getCount();
        locations.close();

        IResultIterator<Contact> contacts = stores.contactStore.findByCustomer(customer);
        int contactCount = contacts.getCount();
        contacts.close();

        IResultIterator<Asset> assets = stores.assetStore.queryByCustomer(customer);
        int assetCount = assets.getCount();
        assets.close();

        // Appending "" turns the int into text. Passing the bare int to setText would make it look
        // up a string resource id.
        locationCountText.setText(locationCount + "");
        contactCountText.setText(contactCount + "");
        assetCountText.setText(assetCount + "");
    }

    @Override
    public void onDataChanged() {
        // Without a customer nothing is reloaded. The store copy with the same uuid replaces the
        // argument copy. If the store no longer holds it, customer is left null and nothing is
        // rebound.
        if (customer == null) return;
        customer = FaDataStores.getInstance().customerStore.get(customer.getUuid());
        if (customer == null) return;
        bindCustomerDetails();
        loadRelatedCounts();
        showNotes();
        refreshCustomFields();

    }

    protected void setupViews() {
        // Without a customer, no views are looked up or bound, and the view fields stay null.
        if (customer == null)
            return;
        // Must run first, because every bind step below uses the views it assigns.
        findViews();
        bindMobileButton();
        bindEmailButton();
        bindEditButton();
        bindCallButton();
        bindMapButton();
        bindNotes();
        refreshCustomFields();
        // Reloads from the store last, so details, counts, notes and custom fields show the stored
        // customer. The notes and custom fields bound above are drawn again.
        onDataChanged();
    }

    protected void findViews() {
        nameText = rootView.findViewById(R.id.customer_fragment_name);
        phoneText = rootView.findViewById(R.id.customer_fragment_date_calling);
        emailText = rootView.findViewById(R.id.customer_fragment_email);
        mobileText = rootView.findViewById(R.id.customer_mobile);
        
        locationCountText = rootView.findViewById(R.id.locations_count);
        contactCountText = rootView.findViewById(R.id.contacts_count);
        assetCountText = rootView.findViewById(R.id.assets_count);

        callButton = rootView.findViewById(R.id.customer_details_call);
        
        mapButton = rootView.findViewById(R.id.left_customer_map_button);
        
        editButton = rootView.findViewById(R.id.customer_details_edit_button);

        ImageView iconImage = rootView.findViewById(R.id.customer_details_icon_img);
        
        TextView iconLabel = rootView.findViewById(R.id.customer_icon_label_text);

        notesText = rootView.findViewById(R.id.notes_edit_field);

        FloatingActionButton addCustomFieldButton = rootView.findViewById(R.id.customer_fragment_flb_add_custom_fields);

        customFieldsTable = rootView.findViewById(R.id.customer_edit_table_layout);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Only RESULT_OK with a non-null uuid list adds fields. Any other result returns
            // without changes.
            case 21:
                if (resultCode != Activity.RESULT_OK) return;
                ArrayList<String> added = data.getStringArrayListExtra("custom_field_declaration_uuids");
                if (added == null) return;
                addCustomFieldDeclarations(added);
                break;

            // Result of the edit screen. 95 and 96 are forwarded to the host as onModelCleared and
            // onModelReloaded, but only when it implements OnModelChangeListener. Other responses
            // are ignored.
            case 1:
                if (resultCode == 95) {
                    if (getActivity() instanceof OnModelChangeListener) {
                        OnModelChangeListener modelChangeListener = (OnModelChangeListener) getActivity();
                        modelChangeListener.onModelCleared();
                    }
                } else if (resultCode == 96) {
                    if (getActivity() instanceof OnModelChangeListener) {
                        OnModelChangeListener modelChangeListener = (OnModelChangeListener) getActivity();
                        modelChangeListener.onModelReloaded();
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
            // Without a customer, locations stays null, and both map listeners treat that as
            // nothing to show.
            if (customer != null)
                locations = customer.getLocations();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be set before setupViews, which finds every view through it.
        rootView = inflater.inflate(R.layout.fragment_customer_details, container, false);
        setupViews();
        return rootView;
    }

    @Override
    public void onPause() {
        // Saves before super.onPause, so changes to customer reach the store every time the
        // fragment leaves the foreground.
        saveCustomerIfChanged();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads after super.onResume, so changes to the stored customer made while paused are
        // shown.
        onDataChanged();
    }

    @Override
    public void onJobAction() {
        super.onJobAction();
    }

    @Override
    public void onSyncSuccess() {
        // A successful sync may have changed stored data, so the screen reloads it.
        onDataChanged();
    }

}
