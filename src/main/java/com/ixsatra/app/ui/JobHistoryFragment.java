/*
 * Lists jobs as a history for an asset or a location, built lazily by a cell generator. The intent
 * classes carry the asset or location as a parcelable extra, and the Received variants add an
 * is_history flag. HistoryCellGenerator opens an iterator over all jobs from the store on reset.
 * It then emits a tip cell followed by either an empty message or a header and one row per job,
 * and it closes the iterator on clear. A JobSelected broadcast replaces the current job and
 * refreshes, so the highlighted row follows the selection.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.stores.JobStoreFactory;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.JobHistoryHeaderCell;
import com.ixsatra.app.ui.cells.JobHistoryListCell;
import com.ixsatra.app.ui.cells.JobHistoryTipCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.ParamUtils;

import java.util.List;

import unnamed.CellBuildException;

public class JobHistoryFragment extends FAListFragment {

	private Asset asset;
	private Location location;
	private Job job;

	public static class AssetHistoryView extends FAINTENT {
		public AssetHistoryView() { }

		public AssetHistoryView(Asset asset) {
			super();

			putExtra("asset", asset);
		}

		public Asset getAsset() {
			return getParcelableExtra("asset");
		}

	}
	public static class AssetHistoryReceived extends FAINTENT {
		public AssetHistoryReceived() { }

		public AssetHistoryReceived(Asset asset) {
			super();

			putExtra("asset", asset);
			putExtra("is_history", true);
		}
	}

	public static class LocationHistoryView extends FAINTENT {
		public LocationHistoryView() { }

		public LocationHistoryView(Location location) {
			super();

			putExtra("location", location);
		}

		public Location getLocation() {
			return getParcelableExtra("location");
		}
	}
	public static class LocationHistoryReceived extends FAINTENT {
		public LocationHistoryReceived() { }

		public LocationHistoryReceived(Location location) {
			super();

			putExtra("location", location);
			putExtra("is_history", true);
		}
	}

	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();

		registerIntent(JobsFragment.JobSelected.class, new FAReceiver<JobsFragment.JobSelected>() {
			@Override
			public void deliver(JobsFragment.JobSelected message) {
				job = message.getJob();
				refreshCells();
			}
		});
	}

	@Override
	protected void initFromArguments(Bundle arguments) {
		job = ParamUtils.getJobFromBundle(arguments);
		setPendingData(job);

		asset = arguments.getParcelable("asset");
		location = arguments.getParcelable("location");
	}

	@Override
	protected void populateCells(List<Cell> cells) {
		// All rows come from HistoryCellGenerator, so the base list is left empty.
		cells.clear();
	}

	@Override
	protected CellGenerator createCellGenerator() {
		return new HistoryCellGenerator();
	}

	@Override
	protected void saveEditors() { }

	@Override
	protected String getTitle() {
		return asset != null ? getString(R.string.asset_history_title) :
		       getString(R.string.job_history_title);
	}

	/**
	 * resetCells must run before generateCells, countCells and getStartPosition, because all three
	 * read iterator and count.
	 */
	private class HistoryCellGenerator extends CellGenerator {
		private IResultIterator<Job> iterator;
		private int count;

		@Override
	    protected void resetCells() {
			iterator = JobStoreFactory.createJobStore(true).getAll();

			count = iterator.getCount();
		}

		@Override
	    protected void generateCells() throws CellBuildException {

			JobHistoryTipCell f = new JobHistoryTipCell();

			// The asset takes priority. With no asset, the location supplies both the headline and
			// the address.
			f.headline = (asset != null ? asset.getName() : location.getName());

			Location temp = asset != null ? asset.getLocation() : location;

			f.body = temp.getFormattedAddress(" ");
			addCell(f);

			if (count == 0) {
				addCell(new SimpleMessageCell(R.string.jobs_none));
				return;
			}

			addCell(new JobHistoryHeaderCell());

			for (Cell c = null; iterator.hasNext(); ) {
				c = new JobHistoryListCell();
				((JobHistoryListCell) c).job = iterator.next();
				((JobHistoryListCell) c).selected = isDualPaneTablet() && ((JobHistoryListCell) c).job.equals(job);

				addCell(c);
			}
		}

		// Tip cell plus header cell, or tip cell plus empty message
		@Override
	    protected int countCells() {
			// Example: five jobs give 7 cells (tip, header and five rows), and no jobs give 2.
			return count > 0 ? count + 1 + 1 : 2;
		}

		@Override
	    protected int getStartPosition(Object item) {
			if (count == 0) {
				return -1;
			}

			int i = 0;

			// Scans from the iterator's current position and rewinds on both exits, so later
			// generation starts again from the first job. Example: the third job is found at i = 2
			// and maps to position 4, after the tip at 0 and the header at 1.
			while (iterator.hasNext()) {
				if (iterator.next().equals(item)) {
					iterator.rewind();

					return i + 2;
				}

				i++;
			}

			iterator.rewind();

			return -1;
		}

		@Override
	    protected void clearCells() {
			// Null-checked because clearing may happen before any reset has opened an iterator.
			if (iterator != null) {
				iterator.close();
			}
		}
	}
}
