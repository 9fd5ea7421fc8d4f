/*
 * Shows the job list as a dashboard followed by one row per time slot in the chosen time window,
 * with sort order, a job state filter and an address expansion toggle. The inner cell generator
 * queries the stores when cells are reset, counts the rows, then builds them, and the count must
 * match what is built. The nested intent classes are messages handled in registerIntentReceivers;
 * each handler changes fragment state (tab, order, filter, expansion) and then rebuilds the list.
 * State is read from the fragment arguments, falling back to FAApplication values, and written
 * back by saveState. Sync results arrive over EventBus, which is registered only between resume
 * and pause.
 */
package com.ixsatra.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.ixsatra.app.R;
import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.JobDbStore;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.data.interfaces.BannerInterface;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.DashboardFullCell;
import com.ixsatra.app.ui.cells.JobListCell;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.ui.cells.LoginNotificationCell;
import com.ixsatra.app.ui.cells.SimpleMessageCell;
import com.ixsatra.app.ui.cells.SyncErrorCell;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.ui.foundation.FAListFragment;
import com.ixsatra.app.ui.foundation.FAMenuItem;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.OrderingPair;
import com.ixsatra.app.utils.ParamUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import unnamed.CellBuildException;

public class JobsFragment extends FAListFragment implements BannerInterface {
    /**
     * Posted to the main looper by onOverscroll, so the toggle and the refresh run after the
     * current overscroll callback returns rather than inside it.
     */
    private Runnable refreshRunnable = new Runnable() {
	    @Override
	    public void run() {
		    toggleLocationsExpanded();
	    }
    };
	@SuppressLint("ParcelCreator")
	public static class JobSelected extends FAINTENT {
		/**
		 * The constructor stores only the job's uuid, so the job is resolved again from the extras
		 * by ParamUtils each time this is called.
		 */
		public Job getJob() { return ParamUtils.getJobFromBundle(getExtras()); }
		public TimeSlot getTimeSlot() { return getParcelableExtra("time_slot"); }
		public JobSelected() {}
		/**
		 * Either argument may be null; a null job or slot simply leaves its extra unset, and the
		 * matching getter then finds nothing under that key.
		 */
		public JobSelected(Job job, TimeSlot timeSlot) {
			if (job != null) {
				putExtra("job_uuid", Job.uuidOf(job));
			}
			if (timeSlot != null) {
				putExtra("time_slot", timeSlot);
			}
		}
	}

	@SuppressLint("ParcelCreator")
	public static class JobSetCurrent extends FAINTENT {
		public Job getJob() { return ParamUtils.getJobFromBundle(getExtras()); }
		public TimeSlot getTimeSlot() { return getParcelableExtra("time_slot"); }
		public JobSetCurrent() {}
		/**
		 * Unlike JobSelected, both extras are written unconditionally, so the receiver always
		 * finds the keys present.
		 */
		public JobSetCurrent(Job job, TimeSlot timeSlot) {
			putExtra("job_uuid", Job.uuidOf(job));
			putExtra("time_slot", timeSlot);
		}
	}

    @SuppressLint("ParcelCreator")
    public static class JobsListExpansionToggle extends FAINTENT {
    }

	@SuppressLint("ParcelCreator")
	public static class JobsListOrderChanged extends FAINTENT {
        public JobListHeaderCell.ORDER_BY getOrderBy() { return (JobListHeaderCell.ORDER_BY) getSerializableExtra("IPC_JOBSLIST_ORDER"); }
        public JobsListOrderChanged() {}
        /**
         * The receiver compares this value with the current primary order to decide between
         * flipping the direction and switching columns.
         */
        public JobsListOrderChanged(JobListHeaderCell.ORDER_BY orderBy) {
            putExtra("IPC_JOBSLIST_ORDER", orderBy);
        }
    }

    @SuppressLint("ParcelCreator")
    public static class JobListTabSelected extends FAINTENT {
        public JobsActivity.TAB getTab() { return (JobsActivity.TAB) getSerializableExtra("IPC_TAB"); }
        public JobListTabSelected() {}
        public JobListTabSelected(JobsActivity.TAB tab) {
            putExtra("IPC_TAB", tab);
        }
    }

	/**
	 * When true, every row shows its address and asset area; when false, only the row matching the
	 * current job and slot does.
	 */
	private boolean locationsExpanded = false;
	private JobsActivity.TAB tab = JobsActivity.TAB.TODAY;
    private JobsFragment self = this;
    private JobListHeaderCell.ORDER_BY orderBy;
    /**
     * Orders the time slot query; null here makes resetCells fill in a default the next time cells
     * are reset.
     */
    private JobListHeaderCell.ORDER_BY secondaryOrderBy;
    private boolean orderDescending;
    /**
     * A job state code; -1 means no filter, and selecting the active state again on the dashboard
     * resets it to -1.
     */
    private int stateFilter = -1;

	/**
	 * Each rebuild runs resetCells to open the queries, then countCells and generateCells over the
	 * same slot iterator, and clearCells to close the iterators. The slot iterator is rewound
	 * after every full pass so that the next step starts at the first slot.
	 */
	private class JobCellGenerator extends FAFragment.CellGenerator {
		private IResultIterator<Job> jobIterator;
		private IResultIterator<TimeSlot> slotIterator;
		private int jobCount;
		private int slotCount;
		private TimeSlotDbStore.SlotStats slotStats;
		private Job job;
		private TimeSlot slot;

        @Override
        protected void resetCells() {
	        // Without the list permission, nothing is queried and the iterators stay as they were,
	        // so generateCells and countCells make the same check and produce zero cells.
	        if (!Entities.getInstance().hasPermission("Job", Entities.Permissions.LIST, true)) { return; }

			// Calculate table ordering and retrieve iterators
	        OrderingPair[] orderingPairs = orderBy.setDescending(orderDescending);

			// Example: with geo ordering enabled and no secondary order yet, slots are ordered by
			// GEO_ORDERING; otherwise they are ordered by START_DATETIME.
			if (secondaryOrderBy == null) {
				secondaryOrderBy = (settings.isGeoOrdering() ? JobListHeaderCell.ORDER_BY.GEO_ORDERING :
						JobListHeaderCell.ORDER_BY.START_DATETIME);
			}

			// Time slots are always ordered by the secondary ordering
			OrderingPair[] artificialOrdering = secondaryOrderBy.setDescending(orderDescending);

	        TimeSlotDbStore.TimespanFilterSlots slotTimespan = TimeSlotDbStore.TimespanFilterSlots.ALL;
	        JobDbStore.TimespanFilter jobTimespan = JobDbStore.TimespanFilter.ALL;
	        // Only these four tabs narrow the window; any other tab falls to the default branch
	        // and keeps ALL for both jobs and slots.
	        switch (tab) {
		        case TODAY:
			        jobTimespan = JobDbStore.TimespanFilter.TODAY;
			        slotTimespan = TimeSlotDbStore.TimespanFilterSlots.TODAY;
			        break;
		        case LAST_WEEK:
			        jobTimespan = JobDbStore.TimespanFilter.PREVIOUS_WEEK;
			        slotTimespan = TimeSlotDbStore.TimespanFilterSlots.PREVIOUS_WEEK;
			        break;
		        case NEXT_WEEK:
			        jobTimespan = JobDbStore.TimespanFilter.NEXT_WEEK;
			        slotTimespan = TimeSlotDbStore.TimespanFilterSlots.NEXT_WEEK;
			        break;
		        case THIS_WEEK:
			        jobTimespan = JobDbStore.TimespanFilter.THIS_WEEK;
			        slotTimespan = TimeSlotDbStore.TimespanFilterSlots.THIS_WEEK;
			        break;
		        default:
			        break;
	        }
	        // The job iterator is read in this file only for jobCount, which getStartPosition
	        // uses; the rows themselves come from the slot iterator.
	        jobIterator = dataStores.jobStore.getJobs(stateFilter, jobTimespan, orderingPairs);
             slotIterator = dataStores.timeSlotStore.getIterator(stateFilter, slotTimespan, artificialOrdering);
	        dataStores.jobStore.getStats(jobTimespan);

			// Generate dashboard stats
            slotStats = dataStores.timeSlotStore.getTodayStats(slotTimespan);

            // Result counts
	        jobCount = jobIterator.getCount();
            slotCount = slotIterator.getCount();

			// Save Job and Slot for highlights
            job = FAApplication.getCurrentJob();
            slot = FAApplication.getCurrentSlot();
        }

        @Override
        protected void generateCells() throws CellBuildException {
	        if (!Entities.getInstance().hasPermission("Job", Entities.Permissions.LIST, true)) { return; }

	        // Build cells
	        if (SyncService.syncNotificationShown) {
		        addCell(new SyncErrorCell());
	        }
	        // && binds tighter than ||, so the login banner shows either when settings are
	        // incomplete, or when this is the first sync and both stores are empty and no sync has
	        // ever succeeded (time 0).
	        if (!FAApplication.isSettingsComplete()
			        || settings.isFirstSync()
					        && dataStores.userStore.isEmpty()
					        && dataStores.timeSlotStore.isEmpty()
					        && settings.getLastSyncSuccessfulTime() == 0) {
				LoginNotificationCell loginNotificationCell = new LoginNotificationCell();
		        // Makes this fragment the banner callback, so clicks and dismissals on the cell
		        // reach onBannerClick and onBannerDismiss.
		        loginNotificationCell.banner = getSelf();
		        addCell(loginNotificationCell);
	        }

			DashboardFullCell dashboard = new DashboardFullCell();
			dashboard.activity = getFaActivity();
            dashboard.state = JobsFragment.this.stateFilter;
			dashboard.slotStats = slotStats;
			dashboard.total   = slotIterator.getCount();
			addCell(dashboard);
			// A header is added only when there are slots; otherwise a "no jobs" message takes its
			// place, so exactly one of the two cells is added, as countCells assumes.
			if (slotCount != 0) {
				JobListHeaderCell jobListHeaderCell = new JobListHeaderCell();
				jobListHeaderCell.orderBy = orderBy;
				jobListHeaderCell.expanded = locationsExpanded;
				jobListHeaderCell.ascending = !orderDescending;
				jobListHeaderCell.geoOrdering = settings.isGeoOrdering();
				addCell(jobListHeaderCell);

				while( slotIterator.hasNext()) {
					JobListCell cell = new JobListCell();
					TimeSlot timeSlot = slotIterator.next();
					Job job = timeSlot.getJob();
					cell.timeSlot = timeSlot;
					cell.job = job;

					// Slots with no job add no row; countCells skips them the same way, so the two
					// passes stay aligned.
					if( job != null ) {
						cell.isCurrentJob = job.isAssignedToCurrentUser();
						cell.currentJob = JobCellGenerator.this.job;
						cell.currentTimeSlot = slot;
						List<CrewMember> crew = cell.job.getActiveCrew();
						// The search stops at the first crew member in transit; a single one is
						// enough to highlight the row.
						for (CrewMember crewMember : crew) {
							if (crewMember.isInTransit()) {
								cell.highlighted = true;
								break;
							}
						}

						// Example: two active crew members, or a job with no assignee, marks the
						// row as selected.
						cell.selected = crew.size() > 1 || cell.job.hasNoAssignee();

						Location location = cell.job.getLocation();
						if (location != null) {
							cell.customer = location.getCustomer();
						}

						Asset asset = cell.job.getAsset();
                        // The asset-name setting applies only when the job has an asset; without
                        // one this is always false.
                        cell.useCustomerName = asset != null ? settings.isAssetNameInJobsList() : false;

						// Reads as locationsExpanded || (same slot && same job), so the current
						// slot's row keeps its address even while collapsed.
						if (locationsExpanded || cell.timeSlot.equals(JobCellGenerator.this.slot) && cell.job.equals(JobCellGenerator.this.job)) {
							cell.showAddress = true;
							cell.location = location;
							cell.notes = asset != null ? asset.getArea() : null;
						}
						addCell(cell);
					}
				}
			} else {
				addCell(new SimpleMessageCell(R.string.jobs_none));
			}
            // Only the job iterator is closed here; the slot iterator stays open for
            // getStartPosition until clearCells runs.
            jobIterator.close();
        }

        @Override
        protected int countCells() {
	        //----------------------------------------------------
	        // COUNT CELLS
	        // If a cell is created above it must be added here...
	        //----------------------------------------------------
	        if (!Entities.getInstance().hasPermission("Job", Entities.Permissions.LIST, true)) { return 0; }

			// Must follow the same branches as generateCells: optional sync error, optional login
			// banner, dashboard, one row per slot with a job, and a header or empty message.
			int cellCount = 0;
            if (SyncService.syncNotificationShown) {
                cellCount++;
            }
            if (!FAApplication.isSettingsComplete()
		            || settings.isFirstSync()
				            && dataStores.userStore.isEmpty()
				            && dataStores.timeSlotStore.isEmpty()
				            && settings.getLastSyncSuccessfulTime() == 0) {
                cellCount++;
            }

	        // Dashboard
	        cellCount++;
	        // Job list cells: slots without a job add no cell
	        while (slotIterator.hasNext()) {
		        // Consumes the iterator to count rows, so it has to be rewound below before
		        // generateCells walks it again.
		        if (slotIterator.next().getJob() != null) {
			        cellCount++;
		        }
	        }
	        slotIterator.rewind(); // restart the iterator

	        // JobListHeader or empty list message
	        cellCount++;

	        return cellCount;
        }

        @Override
        protected int getStartPosition(Object model) {
            // Example: the first two slots differ from the model and the third matches, so
            // position goes 0 to 1 to 2 and the method returns 2 + 2 = 4. Every slot counts toward
            // the position, including slots without a job, and no match returns -1.
            if (jobCount == 0) return -1;

	        int position = 0;
            while(slotIterator.hasNext()) {
                if (slotIterator.next().equals(model)) {
                    // Rewinding before returning leaves the iterator at its start for the next
                    // pass.
                    slotIterator.rewind(); // restart the iterator
                    position += 2; // plus dashboard and JobsList header
                    return position;
                }
                position++;
            }
            slotIterator.rewind(); // restart the iterator
            return -1;
        }

        @Override
        protected void clearCells() {
	        // Close Iterators
	        if (jobIterator != null) { jobIterator.close(); }
	        // Each iterator is null until the first resetCells, or if the permission check
	        // returned early, hence the null checks.
	        if (slotIterator != null) { slotIterator.close(); }
        }
    }

	@Override
	protected CellGenerator createCellGenerator() { return new JobCellGenerator(); }

	@Override
	protected void saveEditors() {}

	@Override
    protected void populateCells(List<Cell> cellList) {
        // Empties the supplied list; the rows come from JobCellGenerator.
        cellList.clear();
    }

	@Override
	protected String getTitle() { return ""; }
    /**
     * Lets the anonymous receivers and the banner cell reach the fragment instance itself rather
     * than the anonymous class's own this.
     */
    private JobsFragment getSelf() { return this.self; }

	@Override
	public void onBannerClick() {
		getFaActivity().openBottomSheet();
	}

	@Override
	public void onBannerDismiss() {
		getFaActivity().markSyncSuccess();
	}

    @Override
    protected void initFromArguments(Bundle args) {
		// An argument value wins, then the application's current tab; if both are null, TODAY is
		// used.
		tab = (JobsActivity.TAB) args.getSerializable("IPC_TAB") == null ?
                FAApplication.getCurrentTab() : (JobsActivity.TAB) args.getSerializable("IPC_TAB");
        if (tab == null) {
            tab = JobsActivity.TAB.TODAY;
        }

		orderBy = (JobListHeaderCell.ORDER_BY) args.getSerializable("IPC_ORDER_BY") == null ?
				FAApplication.getCurrentOrderBy() : (JobListHeaderCell.ORDER_BY) args.getSerializable("IPC_ORDER_BY");
        // For TIME, slots are ordered by START_DATETIME; for any other order, the secondary order
        // is copied from the arguments, and that can be null when the primary order came from
        // FAApplication, in which case resetCells picks the default later.
        if (orderBy != null) {
            // Initialize secondary ordering with the appropriate correspondence:
            secondaryOrderBy = orderBy.equals(JobListHeaderCell.ORDER_BY.TIME) ?
                    JobListHeaderCell.ORDER_BY.START_DATETIME : (JobListHeaderCell.ORDER_BY)
                    args.getSerializable("IPC_ORDER_BY");
        } else if (orderBy == null) {
            orderBy = (settings.isGeoOrdering() ? JobListHeaderCell.ORDER_BY.GEO_ORDERING : JobListHeaderCell.ORDER_BY.TIME);
            if (secondaryOrderBy == null) {
                secondaryOrderBy = (settings.isGeoOrdering() ? JobListHeaderCell.ORDER_BY.GEO_ORDERING :
	                JobListHeaderCell.ORDER_BY.START_DATETIME);
            }
        }

        // containsKey is checked first so that a stored false or -1 in the arguments overrides the
        // application value instead of being mistaken for absent.
        orderDescending = args.containsKey("IPC_ORDER_DESCENDING") ?
                args.getBoolean("IPC_ORDER_DESCENDING") : FAApplication.isOrderDescending();
        stateFilter = args.containsKey("state_filter") ?
                args.getInt("state_filter", -1) : FAApplication.getStateFilter();
        locationsExpanded   = args.containsKey("IPC_JOBS_LOCATIONS_EXPANDED") ?
                args.getBoolean("IPC_JOBS_LOCATIONS_EXPANDED", false) : FAApplication.isJobsLocationsExpanded();

        // Passes the current job as pending data when the fragment is set up, the same way the
        // refresh handlers below do.
        setPendingData(FAApplication.getCurrentJob());
    }

    /**
     * Writes under the keys initFromArguments reads, so a recreated fragment restores tab, order,
     * direction, filter and expansion; the secondary order is not saved and is derived again on
     * restore.
     */
    public void saveState(Bundle args) {
        args.putSerializable("IPC_TAB", tab);
        args.putSerializable("IPC_ORDER_BY", orderBy);
        args.putBoolean("IPC_ORDER_DESCENDING", orderDescending);
        args.putInt("state_filter", stateFilter);
        args.putBoolean("IPC_JOBS_LOCATIONS_EXPANDED", locationsExpanded);
    }

	@Override
	protected boolean onOverscroll(float dX, float dY, float velocity) {
		// The velocity threshold is 2: while expanded, a velocity below 2 collapses the list;
		// while collapsed, a velocity above 2 expands it. Example: a velocity of 3 expands a
		// collapsed list, but returns false if the list is already expanded.
		if (locationsExpanded) {
			if (velocity < 2) {
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(refreshRunnable);
				return true;
			}
		} else {
			if (velocity > 2) {
				Handler uiHandler = new Handler(Looper.getMainLooper());
				uiHandler.post(refreshRunnable);
				return true;
			}
		}
		return false;
	}

    /**
     * refreshCells rebuilds every row, which is how the showAddress choice in generateCells takes
     * effect.
     */
    public void toggleLocationsExpanded() {
	    locationsExpanded = !locationsExpanded;
        refreshCells();
    }

	@Override
	protected void registerIntentReceivers() {
		super.registerIntentReceivers();

		registerMenuItem(FAMenuItem.NEW_JOB, new FAReceiver<FAMenuItem.MenuActionJobNew>(){
			@Override
			public void deliver(FAMenuItem.MenuActionJobNew menuActionJobNew) {

				// Request code 49 is matched in onActivityResult to turn the wizard result into a
				// JobCreated intent.
				menuActionJobNew.launchFromFragment(getSelf(), NewJobWizardActivity.class,
                        49);
			}
		});

		registerIntent(JobSelected.class, new FAReceiver<JobSelected>(){
			@Override
			public void deliver(JobSelected jobSelected) {
				setPendingDataAndRefresh(jobSelected.getJob());
			}
		});

        // Unlike JobSelected, this sets no pending job and only rebuilds the rows.
        registerIntent(JobSetCurrent.class, new FAReceiver<JobSetCurrent>() {
            @Override
            public void deliver(JobSetCurrent jobSetCurrent) {
                refreshCells();
            }
        });

		registerIntent(NewJobWizardActivity.JobCreated.class, new FAReceiver<NewJobWizardActivity.JobCreated>(){
			@Override
			public void deliver(NewJobWizardActivity.JobCreated jobCreated) {
				setPendingDataAndRefresh(jobCreated.getJob());
			}
		});

        registerIntent(JobListTabSelected.class, new FAReceiver<JobListTabSelected>() {
            @Override
            public void deliver(JobListTabSelected tab) {
	            // Selecting the tab that is already shown does nothing, which avoids a needless
	            // requery.
	            if (getTab() != tab.getTab()) {
		            setTab(tab.getTab());
		            Job currentJob = FAApplication.getCurrentJob();
		            if (currentJob != null) {
			            setPendingDataAndRefresh(currentJob);
		            } else {
			            refreshCells();
		            }
	            }
            }
        });

        // Establish state of the filter and full refresh
        registerIntent(DashboardFullCell.StateFilterSelected.class, new FAReceiver<DashboardFullCell.StateFilterSelected>() {
            @Override
            public void deliver(DashboardFullCell.StateFilterSelected stateFilterSelected) {

                int tempState = stateFilterSelected.getStateFilter();

                // Selecting the filter that is already active clears it. Example: with filter 2,
                // selecting 2 gives -1, while selecting 3 gives 3.
                setStateFilter((getStateFilter() != tempState) ? tempState : -1);

	            if(getStateFilter() == -1) {
	                AnalyticSingleton.INSTANCE.logEvent(Actions.SWITCH_OFF_STATE_FILTERS);
	            } else {
		            Actions action = null;
		            // Codes 1, 2 and 3 map to scheduled, active and paused; any other non-cleared
		            // code is logged as completed.
		            switch (tempState) {
		                case 1:
			                action = Actions.SWITCH_SCHEDULED_FILTER;
			                break;
		                case 2:
			                action = Actions.SWITCH_ACTIVE_FILTER;
			                break;
		                case 3:
			                action = Actions.SWITCH_PAUSED_FILTER;
			                break;
		                default:
			                action = Actions.SWITCH_COMPLETED_FILTER;
			                break;
		            }
		            AnalyticSingleton.INSTANCE.logEvent(action);
	            }

				// Refresh, keeping the current job selected
				Job currentJob = FAApplication.getCurrentJob();
				if (currentJob != null) {
                    setPendingDataAndRefresh(currentJob);
                } else {
                    refreshCells();
                }
            }
        });

        registerIntent(JobsListOrderChanged.class, new FAReceiver<JobsListOrderChanged>() {
            @Override
            public void deliver(JobsListOrderChanged jobsListOrderChanged) {
				JobListHeaderCell.ORDER_BY newOrder = jobsListOrderChanged.getOrderBy();
				// Tapping the current column flips the direction; a new column always starts
				// ascending.
				if (getOrderBy() == newOrder) {
                    setOrderDescending(!isOrderDescending());
                } else {
                    setOrderDescending(false);
                }
                setOrderBy(newOrder);
                // The secondary order follows the primary, except that JOB_STATE orders slots by
                // SLOT_STATE and TIME orders them by START_DATETIME.
                setSecondaryOrderBy(newOrder);
                if (newOrder == JobListHeaderCell.ORDER_BY.JOB_STATE) {
                    setSecondaryOrderBy(JobListHeaderCell.ORDER_BY.SLOT_STATE);
                } else if (newOrder == JobListHeaderCell.ORDER_BY.TIME) {
                    setSecondaryOrderBy(JobListHeaderCell.ORDER_BY.START_DATETIME);
                }

				refreshCells();
            }
        });

        registerIntent(JobsListExpansionToggle.class, new FAReceiver<JobsListExpansionToggle>() {
	        @Override
	        public void deliver(JobsListExpansionToggle item) {
		        toggleLocationsExpanded();
	        }
        });
    }

	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SyncService.SyncMessage syncMessage) {
		// Success and error both rebuild the list so that state changes from the sync are shown;
		// other sync events are ignored.
		switch (syncMessage.event) {
			case SYNC_SUCCESS:
			case SYNC_ERROR:
				Job currentJob = FAApplication.getCurrentJob();
				if (currentJob != null) {
					setPendingDataAndRefresh(currentJob);
				} else {
					refreshCells();
				}
				break;
		}
	}

	@Override
	public void onPause() {
        // The isRegistered checks keep registration and unregistration paired, since EventBus
        // rejects registering the same subscriber twice.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
		super.onPause();
	}

	@Override
	public void onResume() {
        super.onResume();
		if (!EventBus.getDefault().isRegistered(this)) {
			EventBus.getDefault().register(this);
		}
	    // A resume rebuilds from current data, so any pending jobs refresh flag is cleared here.
	    settings.setJobsRefreshPending(false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // State is written into the fragment's own arguments rather than outState, so that
        // initFromArguments finds it again on recreation.
        saveState(getArgs());

        super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed result is dropped for every request code, including those meant
        // for the superclass.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

		switch (requestCode) {
            case 49:
                Job job = ParamUtils.getJobFromBundle(data.getExtras());
                TimeSlot timeSlot = data.getParcelableExtra("time_slot");
                // Queued rather than handled here, so the JobCreated receiver sets the new job as
                // pending data and refreshes.
                queueIntent(new NewJobWizardActivity.JobCreated(job, timeSlot));
				break;
			default:
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private JobsActivity.TAB getTab() { return tab; }
    private void setTab(JobsActivity.TAB tab) { this.tab = tab; }

    private JobListHeaderCell.ORDER_BY getOrderBy() { return orderBy; }
    private void setOrderBy(JobListHeaderCell.ORDER_BY orderBy) { this.orderBy = orderBy; }
    private boolean isOrderDescending() { return orderDescending; }
    private void setOrderDescending(boolean orderDescending) { this.orderDescending = orderDescending; }
    private void setSecondaryOrderBy(JobListHeaderCell.ORDER_BY secondaryOrderBy) {
        this.secondaryOrderBy = secondaryOrderBy;
    }

    private int getStateFilter() {
        return stateFilter;
    }

    /**
     * The value is stored as given; the receiver above passes either a selected state code or -1
     * for no filter.
     */
    private void setStateFilter(int tabFilter) {
        this.stateFilter = tabFilter;
    }
}
