/*
 * Shows a searchable customer list whose behaviour depends on a mode read from the arguments:
 * normal browsing, plain picking, or picking for an asset move or a new asset.
 * registerIntentReceivers connects the new-customer menu item and the selection and creation
 * messages, which update the remembered customer and refresh the list. The inner cell generator
 * loads either search results or all customers in resetCells, sizes the list in countCells and
 * then adds summary tip cells followed by one cell per customer in generateCells, so those two
 * methods must agree on the number of cells. The static message classes carry either a customer or
 * a list mode as intent extras.
 */
package com.ixsatra.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.CustomerListCell;
import com.ixsatra.app.ui.cells.DisabledContentCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TipHeavyCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class CustomersFragment extends FASearchListFragment {

	/**
	 * Read once from the arguments, defaulting to NORMAL; it decides the title, whether the
	 * new-customer menu item exists, which summary cells appear and whether a newly created
	 * customer counts as picked.
	 */
	private CustomerListMode mode;
	/**
	 * Selected or most recently created customer, possibly null; on dual-pane tablets the list
	 * cell equal to it is marked selected.
	 */
	private Customer customer;

	/*
	 * module impl - fragment specifics
	 */

	@Override
	protected void registerIntentReceivers() {

		super.registerIntentReceivers();

		// The new-customer menu item is offered only in NORMAL and PICK modes.
		if (this.mode != CustomerListMode.PICK_ASSET_MOVE && this.mode !=
		                                                     CustomerListMode.PICK_ASSET_NEW)
		{
			this.registerMenuItem(FAMenuItem.NEW_CUSTOMER, new FAReceiver<FAMenuItem.MenuActionCustomerNew>
					()
			{
				@Override
				public void deliver(FAMenuItem.MenuActionCustomerNew menuAction) {

					// Without CREATE permission the required-permissions popup is broadcast
					// instead; request code 1 is what onActivityResult matches for this form.
					if (Entities.getInstance().hasPermission("Customer", Entities.Permissions.CREATE, true)) {
						Intent intent = new Intent(getContext(), CustomerNewActivity.class);
						startActivityForResult(intent, 1);
					}
					else {
						new Popup(R.array.required_permissions).broadcast();
					}
				}
			});
		}

		this.registerIntent(CustomerSelected.class, new FAReceiver<CustomerSelected>() {
			@Override
			public void deliver(CustomerSelected customerSelected) {

				CustomersFragment.this.customer = customerSelected.getCustomer();
				CustomersFragment.this.refreshCells();
			}
		});

		this.registerIntent(CustomerFormFragment.CustomerCreated.class, new FAReceiver<CustomerFormFragment.CustomerCreated>() {
			@Override
			public void deliver(CustomerFormFragment.CustomerCreated customerCreated) {

				CustomersFragment.this.customer = customerCreated.getCustomer();
				// Unlike a selection, a creation also hands the customer to
				// setPendingDataAndRefresh rather than only refreshing.
				CustomersFragment.this.setPendingDataAndRefresh(customer);
			}
		});
	}

	@Override
	protected void initFromArguments(Bundle args) {

		this.mode = CustomerListMode.readMode(args, CustomerListMode.NORMAL);

		// With no "customer" extra this is null, and null is passed on as the pending data.
		this.customer = args.getParcelable("customer");

		this.setPendingData(this.customer);
	}

	@Override
	protected void saveEditors() {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// Only request code 1, the new-customer form, is handled here; every other result goes to
		// the superclass.
		if (requestCode == 1) {
			Customer customer = data.getParcelableExtra("customer");

			// In any pick mode a freshly created customer is treated as picked; in NORMAL it is
			// announced as created and the receiver above selects it.
			if (this.mode != CustomerListMode.NORMAL) {
				this.queueIntent(new CustomerPicked(customer));
			}
			else {
				this.queueIntent(new CustomerFormFragment.CustomerCreated(customer));
			}
		}

		else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void populateCells(List<Cell> cells) {

		// Nothing is added here; the list content comes from the cell generator.
		cells.clear();
	}

	@Override
	protected FAFragment.CellGenerator createCellGenerator() {

		return new CustomerCellGenerator();
	}

	private class CustomerCellGenerator extends FAFragment.CellGenerator {

		private IResultIterator<Customer> results;
		private boolean searchActive;
		private String searchQuery;
		private int count;

		@Override
		protected void resetCells() {

			// In NORMAL mode without LIST permission no query runs and results is left unchanged
			// (null on a first run); countCells and generateCells repeat this check so they never
			// read results in that case.
			if (mode == CustomerListMode.NORMAL && !Entities.getInstance().hasPermission("Customer",
					Entities.Permissions.LIST, true))
			{
				return;
			}

			this.searchQuery = getSearchQuery();

			if (!StringUtils.isEmpty(this.searchQuery)) {
				this.results = dataStores.customerStore.searchCustomers(this.searchQuery);
				this.searchActive = true;
			}
			else {
				this.results = dataStores.customerStore.getAll();
				this.searchActive = false;
			}

			// Taken once per reset; for example 5 customers in NORMAL mode without a search give
			// countCells 1 tip cell plus 5, so 6.
			this.count = results.getCount();

			hideProgress();
		}

		@Override
		protected int countCells() {

			// there is always a summary TIP cell
			int result = 1;

			// the asset pick modes show an extra summary cell while searching
			if (mode == CustomerListMode.PICK_ASSET_MOVE || mode == CustomerListMode
					.PICK_ASSET_NEW)
			{
				// For example an asset pick mode searching with 3 matches gives heavy tip + search
				// tip + 3 = 5 cells, matching generateCells.
				if (this.searchActive) {
					result++;
				}
			}

			if (mode == CustomerListMode.NORMAL && !Entities.getInstance().hasPermission("Customer",
					Entities.Permissions.LIST, true))
			{
				// The single extra cell is the DisabledContentCell shown instead of the list.
				result++;
			}
			else if (this.count != 0) {
				result += this.count;
			}

			return result;
		}

		@Override
		protected void generateCells() throws CellBuildException {

			if (mode == CustomerListMode.PICK_ASSET_MOVE || mode ==
			                                               CustomerListMode
					                                               .PICK_ASSET_NEW)
			{
				this.addCell(new TipHeavyCell(getString(R.string.pick_customer_title)));
				if (this.searchActive) {
					// No matches shows the search tip; otherwise a plural message gets the count
					// both as quantity and as format argument.
					if (this.count == 0) {
						this.addCell(new TipCell(getResources().getString(R.string.customers_search_tip)));
					}
					else {
						this.addCell(new TipCell(getResources().getQuantityString(R.plurals.customers_search_count,
								this.count, this.count)));
					}
				}
			}
			else {
				// normal and pick modes
				if (this.count == 0) {
					this.addCell(new TipCell(getResources().getString(this.searchActive ?
							R.string.customers_search_tip : R.string.customers_count_tip)));
				}
				else {
					this.addCell(new TipCell(getResources().getQuantityString(this.searchActive ?
							 R.plurals.customers_search_count : R.plurals.customers_count,
							this.count, this.count)));
				}
			}

			if (mode == CustomerListMode.NORMAL && !Entities.getInstance().hasPermission("Customer",
					Entities.Permissions.LIST, true))
			{
				this.addCell(new DisabledContentCell());
				return;
			}

			if (this.count != 0) {
				// Walks the iterator to its end, one CustomerListCell per customer in result
				// order.
				while (this.results.hasNext()) {
					CustomerListCell cell = new CustomerListCell();
					cell.customer = this.results.next();
					cell.pickMode = mode != CustomerListMode.NORMAL;
					// The selection highlight is only used on dual-pane tablets and relies on
					// Customer.equals.
					cell.isSelected = isDualPaneTablet() && cell.customer.equals(customer);
					this.addCell(cell);
				}
			}

			this.results.close();
		}

		@Override
		protected void clearCells() {

			// results stays null until a resetCells that passes the permission check.
			if (this.results != null) {
				this.results.close();
			}
		}

		@Override
		protected int getStartPosition(Object item) {

			// i is incremented before comparing, so the first customer gives 1 and the second 2;
			// -1 means an empty list or no match, and the iterator is rewound on both exits.
			if (this.count == 0) {
				return -1;
			}

			int i = 0;
			while (this.results.hasNext()) {
				i++;
				if (this.results.next().equals(item)) {
					this.results.rewind();
					return i;
				}
			}

			this.results.rewind();
			return -1;
		}
	}

	/**
	 * UI
	 */

	@Override
	protected String getTitle() {

		// Each pick mode has its own title; NORMAL falls to the default list title.
		switch (this.mode) {
			case PICK:
				return getString(R.string.pick_customer_title);
			case PICK_ASSET_MOVE:
				return getString(R.string.pick_customer_asset_move_title);
			case PICK_ASSET_NEW:
				return getString(R.string.pick_customer_asset_new_title);
			default:
				return getString(R.string.customers_title);
		}
	}

	/*
	 * messages - actions
	 */

	public static class CustomerSelected extends FAINTENT {

		public CustomerSelected() {

		}

		/**
		 * The customer travels as a parcelable extra under "customer", which getCustomer reads
		 * back.
		 */
		public CustomerSelected(Customer customer) {

			this.putExtra("customer", customer);
		}

		public Customer getCustomer() {

			return this.getParcelableExtra("customer");
		}
	}

	public static class CustomerPicked extends FAINTENT {

		public CustomerPicked() {

		}

		public CustomerPicked(Customer customer) {

			this.putExtra("customer", customer);
		}

		public Customer getCustomer() {

			return this.getParcelableExtra("customer");
		}
	}

	/*
	 * messages - users and customers
	 */

	public static class CustomerPick extends FAINTENT {

		public CustomerPick() {

			// These pick messages carry only the mode, written as its enum ordinal for readMode to
			// read.
			CustomerListMode.PICK.applyTo(this);
		}
	}

	public static class AssetMoveCustomerPick extends FAINTENT {

		public AssetMoveCustomerPick() {

			CustomerListMode.PICK_ASSET_MOVE.applyTo(this);
		}
	}

	public static class AssetNewCustomerPick extends FAINTENT {

		public AssetNewCustomerPick() {

			CustomerListMode.PICK_ASSET_NEW.applyTo(this);
		}
	}

	/**
	 * modes
	 */

	private enum CustomerListMode {
		NORMAL, PICK, PICK_ASSET_MOVE, PICK_ASSET_NEW;

		public static CustomerListMode readMode(Bundle args, CustomerListMode defaultMode) {

			// -1 marks a missing key and yields the default; any other value indexes values(), so
			// it only round-trips while the constant order matches what applyTo wrote, and an
			// out-of-range number throws ArrayIndexOutOfBoundsException.
			int mode = args.getInt("customers_list_mode", -1);

			if (mode == -1) {
				return defaultMode;
			}

			return CustomerListMode.values()[mode];
		}

		public void applyTo(Intent intent) {

			intent.putExtra("customers_list_mode", this.ordinal());
		}
	}
}
