/*
 * Lists a customer's locations so that one can be picked, optionally filtered by the search query.
 * The list mode read from the arguments changes only the title and whether a heading tip is shown.
 * LocationCellGenerator queries the location store in resetCells, builds the rows in
 * generateCells, and must report the same row count from countCells. The nested FAINTENT
 * subclasses are the intents used to open the list in each mode and to return the picked location.
 */
package com.ixsatra.app.ui;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.cells.LocationListCell;
import com.ixsatra.app.ui.cells.TipCell;
import com.ixsatra.app.ui.cells.TipHeavyCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FASearchListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.StringUtils;

import java.util.List;

import unnamed.CellBuildException;

public class LocationsFragment extends FASearchListFragment {

	private LocationsFragment.ListMode mode;

	@Override
	protected void initFromArguments(Bundle args) {
		// Arguments without a mode key open the list in PICK mode.
		this.mode = LocationsFragment.ListMode.fromBundle(args, LocationsFragment.ListMode.PICK);
	}

	@Override
	protected void saveEditors() {
	}

	@Override
	protected void populateCells(List<Cell> outCells) {
		// All rows come from the cell generator, so no fixed cells are added.
		outCells.clear();
	}

	@Override
	protected FAFragment.CellGenerator createCellGenerator() {
		return new LocationCellGenerator();
	}

	@Override
	protected String getTitle() {
		// PICK and any other unlisted mode share the default title.
		switch (mode) {
			case PICK:
			default:
				return getString(R.string.pick_location_title);
			case PICK_ASSET_NEW:
				return getString(R.string.pick_customer_asset_new_title);
			case PICK_ASSET_MOVE:
				return getString(R.string.pick_customer_asset_move_title);
		}
	}

	private enum ListMode {
		PICK,
		PICK_ASSET_MOVE,
		PICK_ASSET_NEW;

		public static LocationsFragment.ListMode fromBundle(Bundle arguments, LocationsFragment.ListMode defaultMode) {
			// The mode is stored as an ordinal, and -1 marks an absent key. An ordinal outside
			// 0..2 throws, and reordering the constants changes the meaning of ints that are
			// already stored.
			int value = arguments.getInt("locations_list_mode", -1);
			if (value == -1) {
				return defaultMode;
			}
			return LocationsFragment.ListMode.values()[value];
		}

		public void putInto(Intent intent) {
			// Writes the ordinal under the same key that fromBundle reads.
			intent.putExtra("locations_list_mode", this.ordinal());
		}
	}

	public static class LocationPick extends FAINTENT {

		public LocationPick() {
		}

		/**
		 * Sets no mode, so the list opens in the default PICK mode.
		 */
		public LocationPick(Customer customer) {
			super();
			this.putExtra("customer", customer);
		}

		public Customer getCustomer() {
			return getParcelableExtra("customer");
		}
	}

	public static class AssetMoveLocationPick extends FAINTENT {

		public AssetMoveLocationPick() {
		}

		public AssetMoveLocationPick(Customer customer) {
			super();
			this.putExtra("customer", customer);
			LocationsFragment.ListMode.PICK_ASSET_MOVE.putInto(this);
		}
	}

	public static class AssetNewLocationPick extends FAINTENT {

		public AssetNewLocationPick() {
		}

		public AssetNewLocationPick(Customer customer) {
			super();
			this.putExtra("customer", customer);
			LocationsFragment.ListMode.PICK_ASSET_NEW.putInto(this);
		}
	}

	public static class LocationPicked extends FAINTENT {

		public LocationPicked() {
		}

		/**
		 * LocationsActivity returns an instance of this as its result data.
		 */
		public LocationPicked(Location location) {
			super();
			this.putExtra("location", location);
		}

		public Location getLocation() {
			return getParcelableExtra("location");
		}
	}

	private class LocationCellGenerator extends FAFragment.CellGenerator {

		private Customer customer;
		private IResultIterator<Location> locations;
		private boolean searching;
		private String searchQuery;
		private int locationCount;

		@Override
		protected void resetCells() {
			// The customer and the query are read again on every reset, so a changed search runs a
			// new store query.
			this.customer = LocationsFragment.this.getArgs().getParcelable("customer");
			this.searchQuery = LocationsFragment.this.getSearchQuery();
			if (!StringUtils.isBlank(this.searchQuery)) {
				this.locations = LocationsFragment.this.dataStores.locationStore.searchLocationsForCustomer(this.customer,
						this.searchQuery);
				this.searching = true;
			} else {
				this.locations = LocationsFragment.this.dataStores.locationStore.getLocationsForCustomer(this.customer);
				this.searching = false;
			}

			// The count is taken before iterating, so countCells can answer without consuming the
			// iterator.
			this.locationCount = this.locations.getCount();
			LocationsFragment.this.hideProgress();
		}

		@Override
		protected void generateCells() throws CellBuildException {
			// Modes other than PICK show a heading tip above the rows.
			if (LocationsFragment.this.mode != LocationsFragment.ListMode.PICK) {
				this.addCell(new TipHeavyCell(LocationsFragment.this.getString(R.string.pick_location_title)));
			}

			// With no results there is a single tip, and its wording depends on whether a search
			// is active.
			if (this.locationCount == 0) {
				this.addCell(new TipCell(LocationsFragment.this.getResources().getString(this.searching ? R.string.locations_search_tip : R.string.locations_tip)));
			} else {
				if (this.searching) {
					// During a search, a tip with the result count comes before the rows.
					TipCell tipCell = new TipCell();
					tipCell.text = LocationsFragment.this.getResources().getQuantityString(R.plurals.locations_count,
							this.locationCount, this.locationCount);
					this.addCell(tipCell);
				}

				while (this.locations.hasNext()) {
					Location location = this.locations.next();
					LocationListCell cell = new LocationListCell();
					cell.customer = this.customer;
					cell.location = location;
					cell.isSelectable = true;
					this.addCell(cell);
				}
			}

			// The iterator is closed once the rows are built; clearCells closes it again if it is
			// still set.
			this.locations.close();
		}

		@Override
		protected int countCells() {
			int cellCount = 0;
			if (LocationsFragment.this.mode != LocationsFragment.ListMode.PICK) {
				++cellCount;
			}

			if (this.locationCount == 0) {
				++cellCount;
			} else {
				if (this.searching) {
					++cellCount;
				}

				cellCount += this.locationCount;
			}

			return cellCount;
		}

		@Override
		protected void clearCells() {
			// locations stays null until resetCells first runs.
			if (this.locations != null) {
				this.locations.close();
			}

		}
	}
}
