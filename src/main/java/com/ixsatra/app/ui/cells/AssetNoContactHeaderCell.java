/*
 * Shows or hides an add-contact control for a customer, and unless the cell is read-only wires it
 * to a contact picker.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.ui.ContactsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class AssetNoContactHeaderCell extends Cell {
    public Customer customer;
    public boolean readOnly;
    public boolean hasContacts;

    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_assets_add_contact;
    }

    public static class AssetNoContactHeaderCellView extends Cell.CellView<AssetNoContactHeaderCell> {
        private View addContactView;

        public AssetNoContactHeaderCellView(Cell cell, Context context, ViewGroup root) {
            super(cell, context, root);
        }

        @Override
        protected void onCellBound() {
            // The control appears only when hasContacts is true; otherwise it is removed from the
            // layout.
            if (this.cell.hasContacts) {
                this.addContactView.setVisibility(View.VISIBLE);

                // Read-only disables the control and clears its listener, so a view rebound from
                // an editable row cannot still fire.
                if (this.cell.readOnly) {
                    addContactView.setEnabled(false);
                    this.addContactView.setOnClickListener(null);
                }
                else {
                    this.addContactView.setEnabled(true);
                    // Tapping broadcasts a ContactPick for this customer with its flag set to
                    // true.
                    this.attachIntentTo(this.addContactView, new ContactsFragment.ContactPick(this.cell.customer, true));
                }
            }
            else {
                this.addContactView.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCreateViews() {
            this.addContactView = this.findView(R.id.add_contact);
        }
    }
}
