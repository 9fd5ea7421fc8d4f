/*
 * Edit form for an existing customer: name, phone, email, website and a custom-fields table, with
 * save, cancel and delete buttons. The customer arrives in the arguments during onCreate.
 * onViewCreated binds views, loads the custom fields and requests the keyboard, and onResume
 * refills the text fields from the customer. Save checks the name, copies changed fields into the
 * customer and stores it only if something differs. Delete checks deletability and asks for
 * confirmation first. Outcomes go to the hosting context, which must implement
 * CustomerEditListener.
 */
package com.ixsatra.app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.dialogs.AlertDialogFragment;
import com.ixsatra.app.ui.dialogs.ConfirmDialogFragment;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.CustomFieldsTableLayout;

public class CustomerEditDetailsFragment extends Fragment implements View.OnClickListener
{
  private CustomerEditListener    listener;
  private View                    rootView;
  private CustomFieldsTableLayout customFieldsTable;
  private EditText                nameInput, phoneInput, emailInput, websiteInput;
  private Button                  saveButton, cancelButton, deleteButton;
  private Customer customer;

  /**
   * Called by the confirmation dialog; only a confirm deletes, and a cancel does nothing.
   */
  ConfirmDialogFragment.ConfirmDialogListener confirmListener = new ConfirmDialogFragment.ConfirmDialogListener()
  {
    @Override
    public void onConfirmed(DialogFragment dialog)
    {
      deleteCustomer();
    }

    @Override
    public void onCancelled(DialogFragment dialog)
    {

    }
  };
  private void populateFields()
  {
    // Auto-save is off, so custom-field edits are held until saveCustomer writes them with
    // saveToStore.
    customFieldsTable.setAutoSave(false);
    customFieldsTable.loadData(customer, null, null, true);
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    try
    {
      // Casting here makes a host that lacks the interface fail at attach time rather than on a
      // button press.
      listener = (CustomerEditListener) context;
    }
    catch (ClassCastException e)
    {
      throw new ClassCastException(context.toString() + " must implement ICustomerFormFragmentNewListener");
    }
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.button_save_customer:

        // When validation fails, an alert is shown and the listener is not called, so the form
        // stays open.
        if (validateInput())
        {
          saveCustomer();

          if (null != listener)
          {
            listener.onSaved();
          }
        }
        break;

      case R.id.button_cancel_create_customer:

        if (null != listener)
        {
          listener.onCancel();
        }
        break;

      case R.id.button_delete_customer:

        confirmDelete();
        break;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    Bundle args = getArguments();

    if (args != null)
    {
      customer = args.getParcelable("customer");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    rootView = inflater.inflate(R.layout.fragment_customer_edit_details, container, false);

    return rootView;
  }

  @Override
  public void onResume()
  {
    super.onResume();

    // Runs on every resume and resets the text fields to the values held in the customer object.
    fillFields();
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState)
  {
    super.onViewCreated(view, savedInstanceState);

    setupViews();
  }

  protected boolean validateInput()
  {
    boolean ok = true;

    // customer name cannot be empty
    if (nameInput.getText().length() == 0)
    {
      AlertDialogFragment.newInstance(R.array.customer_name_required).show(getFragmentManager(), "Alert");

      ok = false;
    }

    return ok;
  }

  protected void deleteCustomer()
  {
    FaDataStores faDataStores = FaDataStores.getInstance();
    // The customer is cleared and the listener told only when the store reports success; on
    // failure nothing else happens.
    boolean      deleted      = faDataStores.customerStore.delete(customer);

    if (deleted)
    {
      customer = null;

      if (null != listener)
      {
        listener.onDeleted();
      }
    }
  }

  protected void confirmDelete()
  {
    FaDataStores   faDataStores = FaDataStores.getInstance();
    // A customer the store marks as not deletable gets an alert and never reaches the confirmation
    // dialog.
    if (!faDataStores.customerStore.isDeletable(customer))
    {
      AlertDialogFragment.newInstance(R.array.customer_cannot_delete).show(getFragmentManager(), "Alert");
    }
    else
    {
      ConfirmDialogFragment dialog = ConfirmDialogFragment.newInstance(R.array.customer_delete_confirm);
      dialog.setListener(confirmListener);
      dialog.show(getFragmentManager(), "Confirm");
    }
  }

  protected void saveCustomer()
  {
    String  val;
    boolean saveForm = false;

    // Save name
    val = nameInput.getText().toString();
    // Each field is compared null-safely with the stored value; for example, a name typed as "A"
    // over a stored "A" leaves saveForm false, while a phone changed from "1" to "2" sets it true.
    if (!StringUtils.equalsNullSafe(val, customer.getName()))
    {
      customer.setName(val);
      saveForm = true;
    }

    // Save telno
    val = phoneInput.getText().toString();
    if (!StringUtils.equalsNullSafe(val, customer.getTelno()))
    {
      customer.setTelno(val);
      saveForm = true;
    }

    // Save email
    val = emailInput.getText().toString();
    if (!StringUtils.equalsNullSafe(val, customer.getEmail()))
    {
      customer.setEmail(val);
      saveForm = true;
    }

    // Save website
    val = websiteInput.getText().toString();
    if (!StringUtils.equalsNullSafe(val, customer.getWebsite()))
    {
      customer.setWebsite(val);
      saveForm = true;
    }

    //CustomFields table returns bool for if we are modified or not.
    saveForm |= customFieldsTable.isDirty();
    if (saveForm)
    {
      // Custom fields are written before the customer record.
      customFieldsTable.saveToStore();

      // Save the customer to the database
      FaDataStores.getInstance().customerStore.save(customer);
    }
  }

  protected void setupViews()
  {
    bindViews();
    populateFields();

    // The delete button shows when the user has the Customer delete permission or FormHelper
    // allows editing this customer.
    boolean canDelete = Entities.getInstance().hasPermission("Customer", Entities.Permissions.DELETE, true) || FormHelper.canEditModel(customer);
    deleteButton.setVisibility(canDelete ? View.VISIBLE : View.GONE);

    // Posting with a 200 ms delay runs the keyboard request on the view's message queue after
    // setup finishes.
    nameInput.postDelayed(new Runnable()
    {
      @Override
      public void run()
      {
        InputMethodManager imm = (InputMethodManager) nameInput.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT);
      }
    }, 200);
  }

  protected void bindViews()
  {
    nameInput = rootView.findViewById(R.id.edit_text_customer_name);
    phoneInput = rootView.findViewById(R.id.edit_text_customer_description);
    emailInput = rootView.findViewById(R.id.edit_text_customer_reference);
    websiteInput = rootView.findViewById(R.id.edit_text_customer_notes);
    saveButton = rootView.findViewById(R.id.button_save_customer);
    cancelButton = rootView.findViewById(R.id.button_cancel_create_customer);
    deleteButton = rootView.findViewById(R.id.button_delete_customer);
    customFieldsTable = rootView.findViewById(R.id.location_custom_fields);

    saveButton.setOnClickListener(this);
    cancelButton.setOnClickListener(this);
    deleteButton.setOnClickListener(this);
  }

  protected void fillFields()
  {
    nameInput.setText(customer.getName());
    phoneInput.setText(customer.getTelno());
    emailInput.setText(customer.getEmail());
    websiteInput.setText(customer.getWebsite());
  }

  /**
   * Implemented by the hosting context; each callback marks one way the form can end.
   */
  interface CustomerEditListener
  {
    void onCancel();

    void onSaved();

    void onDeleted();
  }
}
