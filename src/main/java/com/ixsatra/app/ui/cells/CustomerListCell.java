/*
 * Lists one customer per row with name, email, phone, an on-hold warning, and an optional
 * checkmark and pick button. Each bind resets the views and refills them from the cell's flags.
 * Tapping the row broadcasts either a picked or a selected intent, depending on pick mode and the
 * user's view permission. The call button dials the customer's number.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.CustomersFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class CustomerListCell extends Cell {


    public Customer customer;
    public boolean pickMode;
    public boolean showPickButton;
    public boolean highlighted;
    public boolean isSelected;
    public boolean hasContent;

    @Override
    public int getLayoutId() {
        return R.layout.cell_customer_list;
    }

    @Override
    protected BackState getBackState() {
        // Checks run in priority order: selected wins over content, and a cell with neither is
        // clickable. For example, isSelected and hasContent both true gives SELECTED.
        if(isSelected) return BackState.SELECTED;

        if(hasContent) return BackState.CONTENT;

        return BackState.CLICKABLE;
    }

    public static class CustomerListCellView extends CellView<CustomerListCell> {

        private TextView nameText;
        private TextView emailText;
        private TextView phoneText;
        private View callButton;
        private DontPressWithParentButton pickButton;
        private ImageView checkmark;
        private ImageView warningIcon;
        private TextView warningText;

        public CustomerListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCreateViews() {
            nameText = findView(R.id.customerListName);
            emailText = findView(R.id.customerListEmail);
            phoneText = findView(R.id.customerListTelno);
            callButton = findView(R.id.customerListCallButton);
            pickButton = findView(R.id.pickCustomerButton);
            warningIcon = findView(R.id.tvCustomerIconWarning);
            warningText = findView(R.id.tvCustomerWarning);
            checkmark = findView(R.id.customerListCheckmark);
        }


        @Override
        protected void onCellBound() {
            // The texts are cleared and the call button made visible before the new values are
            // applied, so each bind starts from the same state.
            nameText.setText("");
            emailText.setText("");
            phoneText.setText("");

            callButton.setVisibility(View.VISIBLE);

            // Highlighted customers get the large text style and all others the small one; the
            // style is applied before the name is set.
            if(cell.highlighted) {
                nameText.setTextAppearance(getContext(), R.style.TextView_Large);
            } else {
                nameText.setTextAppearance(getContext(), R.style.TextView_Small);
            }

            nameText.setText(cell.customer.getName());
            emailText.setText(cell.customer.getEmail());
            phoneText.setText(cell.customer.getTelno());


            callButton.setOnClickListener(new CallButtonHandler());
            // In pick mode the call button is hidden, although its handler and enabled state are
            // still set.
            if (cell.pickMode)
                callButton.setVisibility(View.GONE);

            // A blank number disables the button, so the handler only runs for numbers that are
            // not blank.
            callButton.setEnabled(!StringUtils.isBlank(cell.customer.getTelno()));
            if(cell.customer.isOnHold()){
                warningIcon.setVisibility(View.VISIBLE);
                warningText.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE rather than GONE keeps the warning's space, so rows keep the same
                // layout whether or not the customer is on hold.
                warningIcon.setVisibility(View.INVISIBLE);
                warningText.setVisibility(View.INVISIBLE);
            }

            setViewVisibility(checkmark, cell.isSelected ? View.VISIBLE : View.GONE);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pick mode broadcasts the pick without any permission check; otherwise the
                    // Customer VIEW permission decides between selecting the customer and showing
                    // a popup.
                    if (cell.pickMode) {
                        new CustomersFragment.CustomerPicked(cell.customer).broadcast();
                    } else {
                        if (Entities.getInstance().hasPermission("Customer", Entities.Permissions.VIEW, true)) {
                            new CustomersFragment.CustomerSelected(cell.customer).broadcast();
                        } else {
                            new Popup(R.array.required_permissions).broadcast();
                        }
                    }
                }
            });

            if (cell.showPickButton) {
                pickButton.setVisibility(View.VISIBLE);
                // The pick button broadcasts a CustomerPick intent that carries no customer.
                attachIntentTo(pickButton, new CustomersFragment.CustomerPick());
            } else {
                pickButton.setVisibility(View.GONE);
            }
        }

        private class CallButtonHandler implements OnClickListener {
            @Override
            public void onClick(View view) {
                // Reads the number at tap time, so it uses the customer bound to the cell when the
                // tap happens.
                String telNo = cell.customer.getTelno();
                ActivityHelper.dialNumber(getContext(), telNo);
            }
        }
    }
}
