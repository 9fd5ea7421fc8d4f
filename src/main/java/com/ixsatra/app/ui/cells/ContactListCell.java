/*
 * Renders a contact as a row with a name, phone, email, a call control and optional edit and pick
 * buttons, driven by flags set on the cell. onCellBound applies the flags in a fixed order, with
 * later steps overriding visibility set by earlier ones, and attaches intents and click handlers.
 * A tap on the row broadcasts the contact as selected, and also as picked when the cell is
 * clickable. The call and email views open the dialer or a mail app through ActivityHelper.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.ContactFormFragment;
import com.ixsatra.app.ui.ContactsFragment;
import com.ixsatra.app.ui.CustomerContactsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.widgets.DontPressWithParentButton;

public class ContactListCell extends Cell {
    @Override
    public int getLayoutId() {
        return R.layout.listitem_contact;
    }

    @Override
    protected BackState getBackState() {
        // Clickable rows get the CLICKABLE background; every other row gets CONTENT.
        return clickable ? BackState.CLICKABLE : BackState.CONTENT;
    }

    // Data
    public Contact contact;
    public Customer customer;

    public boolean locked;
    public boolean clickable;
    public boolean highlighted;
    /**
     * Disables the edit button and, when shown, the pick button.
     */
    public boolean selectionDisabled;
    public boolean showPicker;

    public static class ContactListCellView extends CellView<ContactListCell> {
        private TextView titleView;
        private TextView phoneView;
        private TextView emailView;
        private View callView;
        private DontPressWithParentButton editButton;
        private DontPressWithParentButton pickButton;

        public ContactListCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        @Override
        protected void onCellBound() {
            // Visibility is reset first, so a rebound row starts from the same state before the
            // checks below.
            editButton.setVisibility(View.INVISIBLE);
            callView.setVisibility(View.VISIBLE);

            if (cell.highlighted) {
                titleView.setTextAppearance(getContext(), R.style.mediumtitle_blue);
            }
            else {
                titleView.setTextAppearance(getContext(), R.style.mediumtitle);
            }

            titleView.setText(cell.contact.getFullName());

            phoneView.setText(cell.contact.getTelno());

            emailView.setText(cell.contact.getEmail());

            // Edit shows when the user may update contacts or this contact is writable, and the
            // row is not locked. The clickable check below runs later and hides it again, so a
            // clickable row shows neither edit nor call.
            if ((Entities.getInstance().hasPermission("Contact", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(cell.contact)) && !cell.locked) {
                editButton.setVisibility(View.VISIBLE);
            }
            else {
                editButton.setVisibility(View.INVISIBLE);
            }

            if (cell.clickable) {
                callView.setVisibility(View.INVISIBLE);
                editButton.setVisibility(View.INVISIBLE);
            }
            else {
                // Email and call handlers are attached only when the row is not clickable.
                emailView.setOnClickListener(new EmailButtonHandler());
                callView.setOnClickListener(new CallButtonHandler());
            }

            if (!cell.locked) {
                // The edit intent is attached whenever the row is unlocked, even if the button was
                // hidden above.
                attachIntentTo(editButton, new ContactFormFragment.ContactEdit(cell.contact));
            }

            // A blank phone number leaves the call view in place but disabled.
            callView.setEnabled(!StringUtils.isBlank(cell.contact.getTelno()));

            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A clickable row sends ContactPicked and then ContactSelected; any other row
                    // sends only ContactSelected.
                    if (cell.clickable) {
                        new ContactsFragment.ContactPicked(cell.contact).broadcast();
                    }
                    new CustomerContactsFragment.ContactSelected(cell.contact).broadcast();

                }
            });

            editButton.setEnabled(!cell.selectionDisabled);

            if (cell.showPicker) {
                pickButton.setVisibility(View.VISIBLE);
                // The listener is removed as well, so a disabled button can't fire an intent from
                // an earlier bind.
                if (cell.selectionDisabled) {
                    pickButton.setEnabled(false);
                    pickButton.setOnClickListener(null);
                }
                else {
                    pickButton.setEnabled(true);
                    attachIntentTo(pickButton, new ContactsFragment.ContactPick(cell.customer, true));
                }
            }
            else {
                pickButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCreateViews() {
            titleView = (TextView) findView(R.id.contact_list_title_view);
            phoneView = (TextView) findView(R.id.body);
            emailView = (TextView) findView(R.id.body_sub);
            callView = findView(R.id.call);
            editButton = (DontPressWithParentButton) findView(R.id.contact_list_edit_button);
            pickButton = (DontPressWithParentButton) findView(R.id.pick_btn);
        }

        private class CallButtonHandler implements OnClickListener {

            @Override
            public void onClick(View v) {
                String telno = getCell().contact.getTelno();
                ActivityHelper.dialNumber(getContext(), telno);
            }


        }

        private class EmailButtonHandler implements OnClickListener {

            @Override
            public void onClick(View v) {
                ActivityHelper.sendEmail(getContext(), getCell().contact.getEmail());
            }


        }

    }
}
