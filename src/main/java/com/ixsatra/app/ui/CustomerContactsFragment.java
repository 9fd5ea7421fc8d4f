/*
 * Shows a searchable list of one customer's contacts and opens a contact's details when a
 * ContactSelected intent arrives. The view intent carries the customer and an overview section as
 * arguments. createCellGenerator reloads that customer from the store before building the
 * generator. ContactCellGenerator's resetCells queries the contact store, using the search text
 * when one is entered. Its countCells and generateCells then build a tip cell followed by contact
 * cells or a disabled-content cell. Menu and intent receivers launch the new-contact, contact-edit
 * and contact-details screens.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.ContactListCell;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class CustomerContactsFragment extends FASearchListFragment
{
	public static class ContactSelected extends FAINTENT
	{
		public ContactSelected()
		{
		}

		public ContactSelected(Contact contact)
		{
			putExtra("contact", contact);
		}

		public Contact getContact()
		{
			return getParcelableExtra("contact");
		}
	}

	public static class CustomerContactsView extends FAINTENT
	{
		public CustomerContactsView()
		{
		}

		public CustomerContactsView(Customer customer)
		{
			putExtra("customer", customer);
			// The section is stored as its ordinal and read back by getCustomerCell.
			putExtra("customer_cell", CustomerOverviewFragment.OverviewSection.CONTACTS.ordinal());
		}

		public CustomerOverviewFragment.OverviewSection getCustomerCell()
		{
			// A missing extra defaults to 0, the first OverviewSection constant; reordering the
			// enum changes what stored ordinals mean.
			return CustomerOverviewFragment.OverviewSection.values()[getIntExtra("customer_cell", 0)];
		}

		public Customer getCustomer()
		{
			return getParcelableExtra("customer");
		}
	}

	private class ContactCellGenerator extends FAFragment.CellGenerator
	{
		/**
		 * Stays null, and contactCount stays 0, when the user lacks LIST permission, because
		 * resetCells returns before querying.
		 */
		private IResultIterator<Contact> contacts;
		private int contactCount;
		private String searchQuery;
		private boolean searching;

		@Override
		protected int countCells() {
			if (customer == null) {
				return 1;
			}
			if (Entities.getInstance().hasPermission("Contact", Entities.Permissions.LIST, true)) {
				// For example, 2 matching contacts give 1 + 2 = 3 cells: the tip and one cell per
				// contact.
				return 1 + contactCount;
			}
			// Without LIST permission the list holds the tip and a DisabledContentCell.
			return 1 + 1;
		}

		@Override
		protected void generateCells() throws CellBuildException
		{
			if (customer == null)
			{
				addCell(new SimpleMessageCell(R.string.customer_not_found));
				return;
			}

			// With a search, zero hits show the plain tip and any hits a plural count; without a
			// search, the count uses the customer_contacts_search_count plurals.
			if (searching)
			{
				if (contactCount == 0)
					addCell(new TipCell(getString(R.string.customer_contacts_tip)));
				else
					addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_contacts_count, contactCount, contactCount)));
			}
			else
				addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_contacts_search_count, contactCount, contactCount)));

			// Returning here, before the loop, keeps the null iterator left by resetCells from
			// being read.
			if (!Entities.getInstance().hasPermission("Contact", Entities.Permissions.LIST, true)) {
				addCell(new DisabledContentCell());
				return;
			}

			while (contacts.hasNext())
			{
				Contact contact = contacts.next();
				ContactListCell cell = new ContactListCell();
				cell.customer = customer;
				cell.contact = contact;
				addCell(cell);
			}

			// Closed once drained; clearCells closes it again while the field still holds it.
			contacts.close();
		}

		@Override
		protected void resetCells() {
			// Without permission no query runs and hideProgress is not called from here.
			if (!Entities.getInstance().hasPermission("Contact", Entities.Permissions.LIST, true)) {
				return;
			}

			searchQuery = getSearchQuery();
			// A blank query lists all of the customer's contacts instead of searching.
			if (!StringUtils.isBlank(searchQuery))
			{
				contacts = dataStores.contactStore.searchByCustomer(customer, searchQuery);
				searching = true;
			}
			else
			{
				contacts = dataStores.contactStore.findByCustomer(customer);
				searching = false;
			}
			// The count is known before generateCells runs, so countCells can size the list first.
			contactCount = contacts.getCount();

			hideProgress();
		}

		@Override
		protected void clearCells()
		{
			if (contacts != null)
				contacts.close();
		}
	}

	private Customer customer;

	/**
	 * Opens ContactDetailsActivity with the selected contact under the contact extra.
	 */
	private FAReceiver<ContactSelected> contactSelectedReceiver = new FAReceiver<ContactSelected>()
	{
		@Override
		public void deliver(ContactSelected intent)
		{
			Intent i = new Intent(getContext(), ContactDetailsActivity.class);
			i.putExtra("contact", intent.getContact());
			getFaActivity().startActivity(i);
		}
	};

	@Override
	protected FAFragment.CellGenerator createCellGenerator()
	{
		// Reloads the customer by uuid so the list and the new-contact screen use the stored
		// record rather than the argument copy.
		if (customer != null)
			customer = dataStores.customerStore.get(customer.getUuid());

		return new ContactCellGenerator();
	}

	@Override
	protected String getTitle()
	{
		return "Contacts";
	}

	@Override
	protected void initFromArguments(Bundle args)
	{
		// Arguments may be null, in which case customer stays null and the generator shows only
		// the not-found message.
		if (args != null)
			customer = args.getParcelable("customer");
	}

	@Override
	protected void populateCells(List<Cell> cells)
	{
		cells.clear();
	}

	@Override
	protected void registerIntentReceivers()
	{
		super.registerIntentReceivers();

		registerMenuItem(FAMenuItem.NEW_CONTACT, new FAReceiver<FAMenuItem.MenuActionContactNew>() {
			@Override
			public void deliver(FAMenuItem.MenuActionContactNew intent) {
				// Checked at tap time; without CREATE permission the required-permissions popup is
				// broadcast instead.
				if (Entities.getInstance().hasPermission("Contact", Entities.Permissions.CREATE, true)) {
					Intent i = new Intent(getContext(), ContactNewActivity.class);
					i.putExtra("customer", customer);
					startActivity(i);
				} else {
					new Popup(R.array.required_permissions).broadcast();
				}
			}
		});

		// Contact edit intents open ContactFormActivity with this fragment as the spawner's host.
		registerIntent(ContactFormFragment.ContactEdit.class, new FAReceiver.ActivitySpawner<>(this, ContactFormActivity.class));

		registerIntent(ContactSelected.class, contactSelectedReceiver);
	}

	@Override
	protected void saveEditors()
	{
	}
}
