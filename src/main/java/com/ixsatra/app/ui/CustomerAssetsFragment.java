/*
 * Shows a searchable list of one customer's assets, either for browsing or, in pick mode, for
 * choosing one. Two intent classes carry the customer into the arguments that initFromArguments
 * reads; one of them also sets the pick flag, the other the overview section. createCellGenerator
 * reloads that customer from the store. The inner generator's resetCells runs the store query, and
 * countCells and generateCells then read its iterator and count. When a customer is present, a tip
 * cell leads the list, followed by asset cells or a disabled-content cell.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.AssetListCell;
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

public class CustomerAssetsFragment extends FASearchListFragment
{
	public static class CustomerAssetPick extends FAINTENT
	{
		public CustomerAssetPick()
		{
			putExtra("pickMode", true);
		}

		public CustomerAssetPick(Customer customer)
		{
			// Chaining to the no-argument constructor means pickMode is set to true before the
			// customer is added.
			this();
			putExtra("customer", customer);
		}
	}

	public static class CustomerAssetsView extends FAINTENT
	{
		public CustomerAssetsView()
		{
		}

		public CustomerAssetsView(Customer customer)
		{
			putExtra("customer", customer);
			// The section is stored as its ordinal; getCustomerCell maps it back through values().
			putExtra("customer_cell", CustomerOverviewFragment.OverviewSection.ASSETS.ordinal());
		}

		public CustomerOverviewFragment.OverviewSection getCustomerCell()
		{
			// Without a customer_cell extra, the default 0 selects the first OverviewSection
			// constant; reordering the enum changes which section a stored ordinal means.
			return CustomerOverviewFragment.OverviewSection.values()[getIntExtra("customer_cell", 0)];
		}
	}

	private class AssetCellGenerator extends FAFragment.CellGenerator
	{
		/**
		 * Set by resetCells and read by countCells and generateCells; it stays null outside pick
		 * mode when LIST permission is missing, because resetCells then runs no query.
		 */
		private IResultIterator<Asset> assets;
		private int assetCount;
		private String searchQuery;
		private boolean searching;

		@Override
		protected int countCells() {
			if (customer == null)
				return 1;
			// one tip cell, followed by the assets or by a single message cell
			if (pickMode ||
					Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
				// With list access and 3 assets this gives 1 + 3 = 4 cells: the tip plus one cell
				// per asset.
				return 1 + (customer != null ? assetCount : 1);
			}
			// Without access the list holds the tip plus the DisabledContentCell.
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

			// A search with no hits shows the plain tip, while a search with hits and the
			// unsearched list both show a plural count, so assetCount 1 picks the singular form.
			if (searching)
			{
				if (assetCount == 0)
					addCell(new TipCell(getString(R.string.customer_assets_tip)));
				else
					addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_assets_count, assetCount, assetCount)));
			}
			else
				addCell(new TipCell(getResources().getQuantityString(R.plurals.customer_assets_search_count, assetCount, assetCount)));

			// The tip is added before this check, so a user without LIST permission still sees it,
			// with assetCount left at its default of 0.
			if (!pickMode && !Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
				addCell(new DisabledContentCell());
				return;
			}

			if (assets != null)
			{
				while (assets.hasNext())
				{
					Asset asset = assets.next();
					AssetListCell cell = new AssetListCell();
					cell.customer = customer;
					cell.asset = asset;
					cell.pickMode = pickMode;
					addCell(cell);
				}

				// The iterator is closed once drained, and clearCells closes it again while the
				// field still holds it.
				assets.close();
			}
		}

		@Override
		protected void resetCells() {
			if (pickMode ||
					Entities.getInstance().hasPermission("Asset", Entities.Permissions.LIST, true)) {
				searchQuery = getSearchQuery();
				if (!StringUtils.isBlank(searchQuery)) {
					// A blank or empty query falls through to the full per-customer list.
					assets = dataStores.assetStore.searchByCustomer(customer, searchQuery);
					searching = true;
				} else {
					assets = dataStores.assetStore.queryByCustomer(customer);
					searching = false;
				}
				// The count is taken from the query before any cell is built, so countCells can
				// size the list ahead of generateCells.
				assetCount = assets.getCount();

				hideProgress();
			}
		}

		@Override
		protected void clearCells()
		{
			if (assets != null)
				assets.close();
		}
	}

	private Customer customer;
	private boolean pickMode;

	@Override
	protected FAFragment.CellGenerator createCellGenerator()
	{
		// The customer is reloaded by uuid so the list reflects stored data rather than the copy
		// passed in the arguments.
		if (customer != null)
			customer = dataStores.customerStore.get(customer.getUuid());

		return new AssetCellGenerator();
	}

	@Override
	protected String getTitle()
	{
		return pickMode ? getString(R.string.customer_assets_pick_title) : "Assets";
	}

	@Override
	protected void initFromArguments(Bundle args)
	{
		pickMode = args.getBoolean("pickMode", false);
		customer = args.getParcelable("customer");
	}

	@Override
	protected void populateCells(List<Cell> cells)
	{
		// Leaves the passed list empty; the rows here come from AssetCellGenerator.
		cells.clear();
	}

	@Override
	protected void registerIntentReceivers()
	{
		super.registerIntentReceivers();

		registerMenuItem(FAMenuItem.NEW_ASSET, new FAReceiver<FAMenuItem.MenuActionAssetNew>() {
			@Override
			public void deliver(FAMenuItem.MenuActionAssetNew intent) {
				// Permission is checked at tap time; without CREATE the required-permissions popup
				// is broadcast instead of opening the wizard.
				if (Entities.getInstance().hasPermission("Asset", Entities.Permissions.CREATE, true)) {
					new AssetWizardNewAssetActivity.AssetNewForCustomer(customer).launch(getFaActivity(), AssetWizardNewAssetActivity.class);
				} else {
					new Popup(R.array.required_permissions).broadcast();
				}
			}
		});

		registerIntent(LocationsMapFragment.SingleLocationView.class, new FAReceiver.ActivitySpawner<>(
				getFaActivity(),
				SimpleMapActivity.class));
	}

	@Override
	protected void saveEditors()
	{
	}
}
