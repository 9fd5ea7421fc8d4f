/*
 * Lists a customer's contacts for picking, either all of them or only those matching the search
 * query, as a list of cells. The pick mode, read from the fragment arguments, sets the title and
 * whether a tip header appears, and an allowSkip flag adds a no-contact row. The nested intent
 * classes carry the customer, mode and skip flag in, and the chosen contact back out. The cell
 * generator loads the contacts in resetCells and emits cells in generateCells. countCells must
 * predict the same number of cells from the same fields.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.NoContactListCell;
import com.ixsatra.app.ui.cells.TipHeavyCell;
import com.ixsatra.app.ui.cells.TwoColumnSpanTipCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class ContactsFragment extends FASearchListFragment {

    /**
     * Set from the arguments in initFromArguments; getTitle and both generator passes branch on
     * it.
     */
    private PickMode mode;

    private enum PickMode {
        PICK, PICK_ASSET_MOVE, PICK_ASSET_NEW;

        /**
         * Reads the ordinal stored by writeTo, and a missing key (-1) gives defaultMode. A stored
         * index must be a valid ordinal, or the values() lookup throws.
         */
        public static PickMode fromBundle(Bundle b, PickMode defaultMode) {
            int index = b.getInt("locations_list_mode", -1);
            if (index == -1)
                return defaultMode;

            return PickMode.values()[index];
        }

        /**
         * Stores the ordinal under the key fromBundle reads, so both sides depend on the declared
         * order PICK, PICK_ASSET_MOVE, PICK_ASSET_NEW.
         */
        public void writeTo(Intent outIntent){
            outIntent.putExtra("locations_list_mode", ordinal());
        }
    }

    public static class ContactPick extends FAINTENT {
        public ContactPick() {
        }

        /**
         * Writes no mode extra, so fromBundle applied to these extras falls back to its default
         * mode.
         */
        public ContactPick(Customer customer, boolean allowSkip) {
            putExtra("customer", customer);
            putExtra("allowSkip",allowSkip);
        }

        public Customer getCustomer() {
            return getParcelableExtra("customer");
        }
    }

    public static class ContactPicked extends FAINTENT {
        public ContactPicked() {
        }

        public ContactPicked(Contact contact) {
            putExtra("contact", contact);
        }

        public Contact getContact() {
            return getParcelableExtra("contact");
        }
    }

    public static class AssetNewContactPick extends FAINTENT {
        public AssetNewContactPick() {
        }

        /**
         * Always allows skipping; the move variant below differs only in the mode it writes.
         */
        public AssetNewContactPick(Customer customer) {
            putExtra("customer", customer);
            PickMode.PICK_ASSET_NEW.writeTo(this);
            putExtra("allowSkip",true);
        }
    }

    public static class AssetMoveContactPick extends FAINTENT {
        public AssetMoveContactPick() {
        }

        public AssetMoveContactPick(Customer customer) {
            putExtra("customer", customer);
            PickMode.PICK_ASSET_MOVE.writeTo(this);
            putExtra("allowSkip",true);
        }
    }


    @Override
    protected void initFromArguments(Bundle args) {
        this.mode = PickMode.fromBundle(args, PickMode.PICK);
    }

    @Override
    protected void populateCells(List<Cell> cells) {
        // Empties the list and adds nothing itself; the contact rows are built by
        // ContactCellGenerator.
        cells.clear();
    }

    @Override
    protected FAFragment.CellGenerator createCellGenerator() {
        return new ContactCellGenerator();
    }

    /**
     * Holds one query's results between resetCells and generateCells; searching and count decide
     * which tip cells appear.
     */
    private class ContactCellGenerator extends CellGenerator {

        private IResultIterator<Contact> contacts;
        private String searchText;
        private int count;
        private boolean searching;
        private boolean allowSkip;
        private Customer customer;

        @Override
        protected void resetCells() {
            Bundle args = getArgs();
            customer = args.getParcelable("customer");
            allowSkip = args.getBoolean("allowSkip",false);

            searchText = getSearchQuery();

            // A blank query lists every contact of the customer; anything else runs a search, and
            // only that path turns searching on.
            if (StringUtils.isBlank(searchText)) {
                contacts = dataStores.contactStore.findByCustomer(customer);
                searching = false;
            } else {
                contacts = dataStores.contactStore.searchByCustomer(customer, searchText);
                searching = true;
            }

            // The size is taken before any row is read, and countCells relies on this number
            // rather than on the iterator.
            count = contacts.getCount();

            hideProgress();
        }

        @Override
        protected void generateCells() throws CellBuildException {
            // Any mode other than plain PICK gets a tip header first, matching the first step of
            // countCells.
            if(getMode(ContactsFragment.this) != ContactsFragment.PickMode.PICK){
                addCell(new TipHeavyCell(getString(R.string.t_contacts)));
            }
            if(allowSkip){
                NoContactListCell cell = new NoContactListCell();
                cell.isFiltered=true;
                addCell(cell);
            }
            // With no results a single tip takes the place of the rows. It shows the no-match text
            // while searching, and otherwise a prompt to add a contact.
            if (count == 0) {
                TwoColumnSpanTipCell cell = new TwoColumnSpanTipCell();
                cell.text = getResources().getString(searching ? R.string.t_no_matching_contacts_found : R.string.t_try_adding_a_contact);
                addCell(cell);
            } else {
                if (searching) {
                    TwoColumnSpanTipCell cell = new TwoColumnSpanTipCell();
                    // count is passed twice: once to pick the plural form and once as the format
                    // argument, so a count of 1 selects the singular wording.
                    cell.text = getResources().getQuantityString(R.plurals.t_contacts_found_format, count, count);
                    addCell(cell);
                }
                while (contacts.hasNext()) {
                    ContactListCell cell = new ContactListCell();
                    cell.customer = customer;
                    cell.contact = contacts.next();
                    cell.clickable = true;
                    addCell(cell);
                }
            }
            // The iterator is consumed once and closed here; clearCells closes it as well if the
            // field is still set.
            contacts.close();
        }

        @Override
        protected int countCells() {
            // Mirrors generateCells step by step. Example: PICK_ASSET_NEW with allowSkip true and
            // a search with 3 results gives 1 header + 1 skip row + 1 found-count tip + 3 rows =
            // 6. Plain PICK with no skip and no contacts gives 1.
            int count = 0;
            if(getMode(ContactsFragment.this) != ContactsFragment.PickMode.PICK){
                count+=1;
            }
            if(allowSkip){
                count+=1;
            }
            if (this.count == 0) {
                count++;
            } else {
                if (searching) {
                    count++;
                }
                count += this.count;
            }
            return count;
        }

        @Override
        protected void clearCells() {
            if (contacts != null) {
                contacts.close();
            }
        }
    }

    @Override
    protected void saveEditors() {
    }

    @Override
    protected String getTitle() {
        // PICK and any unlisted value share the default contacts title.
        switch (mode) {
            case PICK:
            default:
                return getString(R.string.t_contacts);
            case PICK_ASSET_NEW:
                return getString(R.string.t_select_contact_new_asset);
            case PICK_ASSET_MOVE:
                return getString(R.string.t_select_contact_move_asset);
        }
    }

    /**
     * Returns the fragment's mode; the inner generator calls it with ContactsFragment.this.
     */
    static PickMode getMode(ContactsFragment fragment) {
        return fragment.mode;
    }

}
