/*
 * Creates a new customer through a draft record: once the view is set up, a placeholder customer
 * is created in the customer store and every Customer custom-field declaration is attached to it,
 * so the custom-fields table has an instance to edit. The host activity must implement
 * CustomerNewListener, which is told about a save or a cancel. Saving validates the required
 * fields, rejects a name already in the store, copies the form into the draft, saves it and
 * creates a location named after the contact. Until a save starts, the draft is deleted on cancel
 * and when the fragment is destroyed; custom fields picked in CustomFieldsAvailableActivity come
 * back through onActivityResult.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CustomFieldDeclaration;
import com.ixsatra.app.utils.CustomFieldInstance;
import com.ixsatra.app.utils.CustomFieldUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;
import com.ixsatra.app.widgets.RowEditText;
import com.github.clans.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("FieldCanBeLocal")
public class CustomerNewFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = CustomerNewFragment.class.getName();

    /**
     * Callbacks for the host activity; onAttach casts the context to this type, so any activity
     * hosting the fragment must implement it.
     */
    interface CustomerNewListener {
        void onCustomerSaved(Customer customer);

        void onCancel();
    }

    private CustomerNewListener listener;
    private View rootView;
    private EditText nameEdit;
    private EditText customerEmailEdit;
    private EditText customerPhoneEdit;
    private EditText customerWebsiteEdit;
    private EditText phoneEdit;
    private EditText emailEdit;
    private EditText contactNameEdit;
    private EditText faxEdit;
    private EditText websiteEdit;
    private EditText notesEdit;
    private RowEditText descriptionRow;
    private Button saveButton;
    private Button cancelButton;
    private Button nextButton;
    /**
     * Set to true once saveCustomer passes its uniqueness check; while it is false, onDestroy
     * deletes the draft customer.
     */
    private boolean saved = false;
    private CustomFieldsTableLayout customFieldsTable;
    /**
     * The draft created in createDraftCustomer; it exists from setupView onward, and save, cancel,
     * the custom-field picker and the table all work on this same instance.
     */
    private Customer customer;
    private FloatingActionButton customFieldsFab;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that is not a CustomerNewListener fails here at attach time rather than later
            // on a click.
            listener = (CustomerNewListener)context;
        }
        catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ICustomerFormFragmentNewListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_customer_new, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Any destroy before saveCustomer has marked the draft as saved discards it, so no
        // placeholder customer is left in the store.
        if (!saved) {
            FaDataStores.getInstance().customerStore.deleteModel(customer, false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the table each time the fragment returns to the foreground, for example after
        // the custom-field picker closes; customer and the table are already set because
        // onViewCreated runs before onResume.
        refreshCustomFields();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 21 is the one the custom-fields button starts the picker with; a cancelled
        // picker or a result without the uuid list leaves the draft's fields unchanged.
        if (requestCode == 21) {
            if (resultCode != Activity.RESULT_OK) {
                return;
            }

            ArrayList<String> customFieldDeclarationUuids = data.getStringArrayListExtra("custom_field_declaration_uuids");
            if (customFieldDeclarationUuids == null) {
                return;
            }
            applyCustomFieldUuids(customFieldDeclarationUuids);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.customer_new_cancel_button:
                // The draft is removed at once; saved stays false, so onDestroy will also call
                // deleteModel for it later.
                FaDataStores.getInstance().customerStore.deleteModel(customer, false);
                if (listener != null) {
                    listener.onCancel();
                }
                break;
            case R.id.customer_new_save_button:
                // Validation and saveCustomer each show their own alert on failure, so the
                // listener is called only when both succeed.
                if (this.validateRequiredFields()) {
                    if (saveCustomer()) {
                        if (listener != null) {
                            listener.onCustomerSaved(customer);
                        }
                    }
                }
                break;
            case R.id.customer_new_save_location:
                break;
        }
    }

    /**
     * Looks up every form view in the inflated layout; it must run before anything reads the edit
     * fields, which is why setupView calls it first. Save, cancel and next clicks all go to this
     * fragment's onClick.
     */
    protected void bindViews() {
        nameEdit = rootView.findViewById(R.id.customer_name_value);
        customerEmailEdit = rootView.findViewById(R.id.customer_email_value);
        customerPhoneEdit = rootView.findViewById(R.id.customer_phone_value);
        customerWebsiteEdit = rootView.findViewById(R.id.customer_website_value);
        saveButton = rootView.findViewById(R.id.customer_new_save_button);
        cancelButton = rootView.findViewById(R.id.customer_new_cancel_button);
        nextButton = rootView.findViewById(R.id.customer_new_save_location);
        phoneEdit = rootView.findViewById(R.id.location_phone_value);
        emailEdit = rootView.findViewById(R.id.location_email_value);
        contactNameEdit = rootView.findViewById(R.id.location_contact_name_value);
        faxEdit = rootView.findViewById(R.id.location_fax_value);
        websiteEdit = rootView.findViewById(R.id.location_website_value);
        notesEdit = rootView.findViewById(R.id.location_notes_value);
        descriptionRow = rootView.findViewById(R.id.customer_description_row);
        descriptionRow.setTitle(R.string.label_description);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        customFieldsFab = rootView.findViewById(R.id.customer_new_fab);
        customFieldsTable = rootView.findViewById(R.id.customer_new_custom_fields_table);
    }

    /**
     * Stores the given declaration uuids as custom fields on the draft and redraws the table; a
     * JSON or invalid-instance error skips the redraw, shows a short toast, and is reported and
     * logged.
     */
    private void applyCustomFieldUuids(ArrayList<String> customFieldUuids) {
        try {
            CustomFieldUtils.saveFields(customFieldUuids, customer);
            refreshCustomFields();
        } catch (JSONException | CustomFieldInstance.CustomFieldInstanceInvalidException e) {
            Toast.makeText(getActivity(), R.string.custom_fields_invalid, Toast.LENGTH_SHORT).show();
            CrashReporting.recordException(e);
            Log.e("Ixsatra", e.getMessage());
        }
    }

    /**
     * saveCustomer calls this with null coordinates, a false starting flag and null fields, so
     * only the customer and the contact name vary between calls.
     */
    private Location createLocation(Customer customer, String phone, String email, String contactName, String fax, String notes, String website, Double longitude, Double latitude, boolean startingLocation, JSONArray fields) {
        // A location holds no phone, e-mail, fax, website or notes: the contact's name names it.
        return FaDataStores.getInstance().locationStore.createLocation(customer, contactName, "", "", "", "", "", 0, latitude, longitude, startingLocation, fields);
    }

    /**
     * Checks the customer name, then the location email, then the location contact name, stopping
     * at the first empty one and showing its alert; the customer email field is not required.
     * Example: name filled and location email empty gives the email alert and false, and the
     * contact name is never checked.
     */
    protected boolean validateRequiredFields() {
        if(this.nameEdit.getText().length() == 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.array.customer_name_required);
            alert.show(getFragmentManager(), "Alert");
            return false;
        }
        if(this.emailEdit.length() == 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.array.customer_email_required);
            alert.show(getFragmentManager(), "Alert");
            return false;
        }
        if(this.contactNameEdit.length() == 0) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.array.customer_contact_name_required);
            alert.show(getFragmentManager(), "Alert");
            return false;
        }

        return true;
    }

    protected boolean saveCustomer() {
        FaDataStores dataStores = FaDataStores.getInstance();
        String name = this.nameEdit.getText().toString();
        String customerEmail = this.customerEmailEdit.getText().toString();
        String customerPhone = this.customerPhoneEdit.getText().toString();
        String customerWebsite = this.customerWebsiteEdit.getText().toString();
        String description = this.descriptionRow.getText();

        // The entered name must not match any customer name already in the store; the check runs
        // before anything is written, so a rejected save leaves the draft and the saved flag
        // untouched.
        if(dataStores.customerStore.existsByColumn("name", name)) {
            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.array.customer_name_not_unique);
            alert.show(getFragmentManager(), "Alert");
            return false;
        }


        customer.setName(name);
        customer.setEmail(customerEmail);
        customer.setTelno(customerPhone);
        customer.setWebsite(customerWebsite);
        customer.setNotes(description);
        customer.setTaxable(false);

        // Marked as saved before writing, so from here on onDestroy no longer deletes this
        // customer.
        saved = true;
        FaDataStores.getInstance().customerStore.saveWithFlag(customer, true);
        if(customer == null) {

            AlertDialogFragment alert = AlertDialogFragment.newInstance(R.array.customer_save_failed);
            alert.show(getFragmentManager(), "Alert");
            return false;
        }

        // The location values come from the location part of the form; no coordinates are given
        // and it is not a starting location.
        Location newLocation = createLocation(customer, phoneEdit.getText().toString(), emailEdit.getText().toString(),
                contactNameEdit.getText().toString(), faxEdit.getText().toString(), notesEdit.getText().toString(),
                websiteEdit.getText().toString(), null, null, false, null);

        // A missing location only logs a warning; the customer is already saved, so the method
        // still reports success.
        if (newLocation == null) {
            Log.w(TAG, getString(R.string.customer_no_master_location));
        }

        return true;
    }

    protected void createDraftCustomer() {
        // Builds a placeholder name from the current time in steps of ten seconds, zero-padded to
        // at least five digits: 123456 ms gives 12 and the name new_00012. Two drafts made within
        // the same ten-second step get the same name.
        String name = String.format("new_%05d", (int)((new Date().getTime() / 10000)));
        customer = FaDataStores.getInstance().customerStore.createCustomer(name,
                "", "", "", "", false, false, new JSONArray());

        //Set all custom fields by default in new customer
        LinkedHashMap<String, CustomFieldDeclaration> fields = Entities.getInstance().getCustomFieldDeclarations("Customer");
        // Collects the uuid of every Customer declaration in the map's order so the new customer
        // starts with all of them; an empty map yields an empty list.
        ArrayList<String> customFieldUuids = new ArrayList<>();
        for (CustomFieldDeclaration field : fields.values()) {
            customFieldUuids.add(field.getUuid());
        }

        applyCustomFieldUuids(customFieldUuids);
    }

    public String getCustomerKey() {
        // Null until setupView has created the draft.
        return customer != null ? customer.getUuid() : null;
    }

    protected void setupView() {
        this.bindViews();
        // Asks for the soft keyboard on the name field 200 ms later through the view's message
        // queue, not during setup itself.
        nameEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 200);

        // The draft must exist before the fab listener and the table use customer, so these three
        // steps run in this order.
        createDraftCustomer();
        setupCustomFieldsButton();
        refreshCustomFields();
    }

    private boolean canAddCustomFields(){
        return true;
    }

    /**
     * Enables deletion and reloads the table from the draft customer; both the table and the
     * customer must already be set.
     */
    private void refreshCustomFields() {
        customFieldsTable.setDeletionEnabled(true);
        customFieldsTable.loadData(customer, null, null, true);
    }


    private void setupCustomFieldsButton() {
        if(canAddCustomFields()) {
            customFieldsFab.setEnabled(true);
            customFieldsFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), CustomFieldsAvailableActivity.class);
                    // The draft customer goes to the picker, which returns the chosen declaration
                    // uuids under the key read in onActivityResult.
                    intent.putExtra("instance_custom_field", customer);

                    startActivityForResult(intent, 21);
                    // Same animation pair as the other forward transitions in these screens.
                    getActivity().overridePendingTransition(2130772063, 2130772064);
                }
            });
        } else {
            customFieldsFab.setEnabled(false);
            customFieldsFab.setOnClickListener(null);
        }
    }
}
