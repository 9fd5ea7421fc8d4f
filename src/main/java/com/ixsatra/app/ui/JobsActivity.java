/*
 * Runs the jobs screen as a dual-pane activity. The left pane shows either the job list or the job
 * history, and the right pane shows either a map or a job overview. initActivityState restores the
 * tab, sort order, state filter and map/history flags from a bundle. Event receivers, registered
 * in registerEventReceivers, update that state as the list reports changes, swap the right pane,
 * or launch JobActivity for detail screens. In single-pane, non-history mode an action-bar spinner
 * stands in for the title and drives tab selection.
 */
package com.ixsatra.app.ui;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.ui.cells.DashboardFullCell;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.utils.ParamUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobsActivity extends FADualPaneActivity {

	/**
	 * Static, so it is shared by every instance; it is rebuilt from the string array each time the
	 * spinner handler is created.
	 */
	private static List<String> tabLabels;
	private JobListHeaderCell.ORDER_BY orderBy;
	private boolean orderDescending;
	private TAB tab = TAB.TODAY;
	/**
	 * -1 means no state filter is applied; stateFilterSelectedReceiver toggles between a filter
	 * value and -1.
	 */
	private int stateFilter = -1;

	public enum TAB {
		TODAY, ALL, THIS_WEEK, LAST_WEEK, NEXT_WEEK, PAST;
		/**
		 * Enum.valueOf is case-sensitive and rejects null, so an input such as "today" or null
		 * falls back to TODAY instead of throwing.
		 */
		public static TAB parse(String text) {
			try {
				return TAB.valueOf(text);
			} catch (Exception e) {
				return TAB.TODAY;
			}
		}
	}

	private boolean showMaps;
	private boolean history;
	private Job job;
	private TimeSlot timeSlot;

	@Override
	protected boolean isTimeIconEnabled() {
		// The time icon appears only outside history mode and only while the application reports a
		// current job.
		return !history && FAApplication.getCurrentJob() != null;
	}
	@Override
	protected boolean showsSubtitle() {
		return false;
	}
	@Override
	protected String getTitleText() {
		// The title is blanked under the same condition in which createSpinnerHandler supplies the
		// tab spinner.
		return !isUseTwoPane() && !history ? "" : super.getTitleText();
	}
	@Override
	protected FAActivity.PageSpinnerHandler createSpinnerHandler() {
		// The spinner exists only in single-pane, non-history mode; in every other case this
		// returns null.
		if (!isUseTwoPane() && !history) {
			tabLabels = null;
			tabLabels = Arrays.asList(getResources().getStringArray(R.array.tabSpinnerArray));
			// spinner item and dropdown item layouts
			ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item_jobs, tabLabels);
			spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item_jobs);
			return new FAActivity.PageSpinnerHandler(
					spinnerAdapter,
					new ActionBar.OnNavigationListener() {
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							// itemPosition indexes TAB.values() directly, so
							// R.array.tabSpinnerArray must list its labels in enum order (TODAY,
							// ALL, THIS_WEEK, LAST_WEEK, NEXT_WEEK, PAST). The broadcast also
							// reaches jobListTabSelectedReceiver below, which updates tab.
							FAApplication.setSelectedJobsTab(TAB.values()[itemPosition].toString());
							new JobsFragment.JobListTabSelected(TAB.values()[itemPosition]).broadcast();

							// Position 5 (PAST), and any higher position, keeps this default.
							Actions action = Actions.SELECT_JOBS_PAST;
							if (itemPosition == 0) {
								action = Actions.SELECT_JOBS_TODAY;
							} else if (itemPosition == 1) {
								action = Actions.SELECT_JOBS_ALL;
							} else if (itemPosition == 2) {
								action = Actions.SELECT_JOBS_THIS_WEEK;
							} else if (itemPosition == 3) {
								action = Actions.SELECT_JOBS_LAST_WEEK;
							} else if (itemPosition == 4) {
								action = Actions.SELECT_JOBS_NEXT_WEEK;
							}

							AnalyticSingleton.INSTANCE.logEvent(action);
							return true;
						}
					},
					tab.ordinal());
		} else
			return null;
	}

	/**
	 * Marker events with no payload; their receivers replace the right pane with an overview or a
	 * map.
	 */
	public static class JobsViewMap extends FAINTENT{}

	public static class JobsViewList extends FAINTENT {}



	@Override
	protected void initActivityState(Bundle savedInstanceState) {
		// Boolean keys that are absent read as false, so a bare bundle gives a non-history,
		// non-map list.
		history = savedInstanceState.getBoolean("is_history");
		job = ParamUtils.getJobFromBundle(savedInstanceState);
		tab = (TAB) savedInstanceState.getSerializable("IPC_TAB");
		tab = (tab != null) ? tab : TAB.TODAY;
		orderBy = (JobListHeaderCell.ORDER_BY) savedInstanceState.getSerializable("IPC_ORDER_BY");
		// With no saved order, the default comes from settings. For example, geo ordering enabled
		// gives GEO_ORDERING, and otherwise TIME, ascending because the descending flag reads
		// false.
		orderBy = (orderBy != null) ? orderBy : (FAApplication.getSettings().isGeoOrdering()) ? JobListHeaderCell.ORDER_BY.GEO_ORDERING : JobListHeaderCell.ORDER_BY.TIME;
		orderDescending = savedInstanceState.getBoolean("IPC_ORDER_DESCENDING");
		showMaps = savedInstanceState.getBoolean("maps_show");
		// A missing key yields -1, meaning no filter.
		stateFilter = savedInstanceState.getInt("state_filter", -1);
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the list state into the activity arguments under the same keys initActivityState
		// reads; is_history and the job are not written here.
		this.getActivityArgs().putSerializable("IPC_TAB", tab);
		this.getActivityArgs().putSerializable("IPC_ORDER_BY", orderBy);
		this.getActivityArgs().putBoolean("IPC_ORDER_DESCENDING", orderDescending);
		this.getActivityArgs().putInt("state_filter", stateFilter);
		this.getActivityArgs().putBoolean("maps_show", showMaps);
		super.onSaveInstanceState(outState);
	}
	@Override
	protected List<Fragment> createFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		// One extras bundle is shared as the arguments of both panes, so adding job_uuid here
		// exposes the selected job to each of them.
		Bundle extras = getIntent().getExtras();
		if (job != null) {
			extras.putString("job_uuid", job.getUuid());
		}
		// Left pane: the history fragment in history mode, otherwise the live job list.
		if (history) {
			Fragment pane1 = new JobHistoryFragment();
			pane1.setArguments(extras);
	
			fragments.add(pane1);
		} else {
			Fragment pane1 = new JobsFragment();
			pane1.setArguments(extras);
	
			fragments.add(pane1);
		}

		// Right pane: a map when showMaps is set, otherwise a job overview.
		if (showMaps) {
			Fragment pane2 = new JobsMapFragment();
			pane2.setArguments(extras);

			fragments.add(pane2);
		} else {
			Fragment pane2 = new JobOverviewFragment();
			pane2.setArguments(extras);

			fragments.add(pane2);
		}

		return fragments;
	}

	/**
	 * Intent bound to the primary pane of the Activity.
	 */
	private FAReceiver<JobsFragment.JobSetCurrent> jobSetCurrentReceiver = new FAReceiver<JobsFragment.JobSetCurrent>() {
		@Override
		public void deliver(JobsFragment.JobSetCurrent result) {
			// Records the current job and time slot even when the map is shown and the pane is
			// left unchanged.
			job = result.getJob();
			timeSlot = result.getTimeSlot();

			if (!showMaps) {
				// With no current job, the right pane becomes a map. It is given the current tab
				// and filter so it can match the list's selection; a non-null job shows its
				// overview instead.
				if (job == null) {
					result.putExtra("IPC_TAB", tab);
					result.putExtra("state_filter", stateFilter);

					setRightFragment(new JobsMapFragment(), result);
				} else {
					setRightFragment(new JobOverviewFragment(), result);
				}
			}
		}
	};
	private FAReceiver<JobsFragment.JobSelected> jobSelectedReceiver = new FAReceiver<JobsFragment.JobSelected>() {
		@Override
		public void deliver(JobsFragment.JobSelected result) {
			// The null check runs before job is reassigned, so only the first selection, made
			// while no job is set, replaces the right pane. Later selections just update job.
			if (job == null && !showMaps)
				setRightFragment(new JobOverviewFragment(), result);

			job = result.getJob();
		}
	};
	private FAReceiver<NewJobWizardActivity.JobCreated> jobCreatedReceiver = new FAReceiver<NewJobWizardActivity.JobCreated>() {
		@Override
		public void deliver(NewJobWizardActivity.JobCreated result) {
			// Follows the same first-selection rule as jobSelectedReceiver.
			if (job == null && !showMaps) {
				setRightFragment(new JobOverviewFragment(), result);
			}

			job = result.getJob();

			// A single-pane layout has no visible right pane, so the new job opens in JobActivity
			// instead.
			if (!isUseTwoPane()) {
				result.launch(JobsActivity.this, JobActivity.class);
			}
		}
	};
	private FAReceiver<JobActivity.JobDetailsView> jobDetailsViewReceiver = new FAReceiver<JobActivity.JobDetailsView>() {
		@Override
		public void deliver(JobActivity.JobDetailsView result) {
			// Without maps, details open in JobActivity. In maps mode, this activity is relaunched
			// with a JobSelected event that carries the tab, filter, sort and history values under
			// the keys initActivityState reads.
			if (!showMaps) {
				result.launch(JobsActivity.this, JobActivity.class);
			} else {
				JobsFragment.JobSelected selected = new JobsFragment.JobSelected(result.getJob(), result.getTimeSlot());
				selected.putExtra("IPC_TAB", tab);
				selected.putExtra("state_filter", stateFilter);
				selected.putExtra("IPC_ORDER_BY", orderBy);
				selected.putExtra("IPC_ORDER_DESCENDING", orderDescending);
				selected.putExtra("is_history", history);

				selected.launch(JobsActivity.this, JobsActivity.class);
			}
		}
	};
	private FAReceiver<JobActivity.JobTasksView> jobTasksViewReceiver = new FAReceiver<JobActivity.JobTasksView>() {
		@Override
		public void deliver(JobActivity.JobTasksView result) {
			result.launch(JobsActivity.this, JobActivity.class);

			// Unlike the other detail receivers, the tasks analytics event is logged only when a
			// job is set.
			if (job != null) {
				AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_JOB_TASKS_CELL);
			}
		}
	};
	private FAReceiver<JobActivity.JobCrewView> jobCrewViewReceiver = new FAReceiver<JobActivity.JobCrewView>() {
		@Override
		public void deliver(JobActivity.JobCrewView result) {
			result.launch(JobsActivity.this, JobActivity.class);

			AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_CREW_CELL);
		}
	};
	private FAReceiver<JobActivity.JobTimesView> jobTimesViewReceiver = new FAReceiver<JobActivity.JobTimesView>() {
		@Override
		public void deliver(JobActivity.JobTimesView result) {
			result.launch(JobsActivity.this, JobActivity.class);

			AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_TIMES_CELL);
		}
	};
	private FAReceiver<JobActivity.JobCostView> jobCostViewReceiver = new FAReceiver<JobActivity.JobCostView>() {
		@Override
		public void deliver(JobActivity.JobCostView result) {
			result.launch(JobsActivity.this, JobActivity.class);

			AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_COSTS_CELL);
		}
	};
	private FAReceiver<JobActivity.JobPriceView> jobPriceViewReceiver = new FAReceiver<JobActivity.JobPriceView>() {
		@Override
		public void deliver(JobActivity.JobPriceView result) {
			result.launch(JobsActivity.this, JobActivity.class);

			AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_PRICES_CELL);
		}
	};
	private FAReceiver<JobActivity.JobCustomerDetailsView> jobCustomerDetailsViewReceiver = new FAReceiver<JobActivity.JobCustomerDetailsView>() {
		@Override
		public void deliver(JobActivity.JobCustomerDetailsView result) {
			result.launch(JobsActivity.this, JobActivity.class);
			
			AnalyticSingleton.INSTANCE.logEvent(Actions.SELECT_CUSTOMER_CELL);
		}
	};
	private FAReceiver<JobActivity.JobAssetDetailsView> jobAssetDetailsViewReceiver = new FAReceiver<JobActivity.JobAssetDetailsView>() {
		@Override
		public void deliver(JobActivity.JobAssetDetailsView result) {
			// The asset receivers launch JobActivity without logging an analytics event.
			result.launch(JobsActivity.this, JobActivity.class);
		}
	};
	private FAReceiver<JobActivity.JobAssetsView> jobAssetsViewReceiver = new FAReceiver<JobActivity.JobAssetsView>() {
		@Override
		public void deliver(JobActivity.JobAssetsView result) {
			result.launch(JobsActivity.this, JobActivity.class);
		}
	};

	/**
	 * Intent bound to the jobs list tab selection.
	 */
	private FAReceiver<JobsFragment.JobListTabSelected> jobListTabSelectedReceiver = new FAReceiver<JobsFragment.JobListTabSelected>() {
		@Override
		public void deliver(JobsFragment.JobListTabSelected result) {
			// Keeps tab in step with the spinner or list, so it is saved and forwarded to map
			// panes.
			tab = result.getTab();
		}
	};

	/**
	 * Intent bound to the state filter selection.
	 */
	private FAReceiver<DashboardFullCell.StateFilterSelected> stateFilterSelectedReceiver = new FAReceiver<DashboardFullCell.StateFilterSelected>() {
		@Override
		public void deliver(DashboardFullCell.StateFilterSelected result) {
			final int filter = result.getStateFilter();

			/* Set applied state filter or reset to none */
			stateFilter = (stateFilter != filter) ? filter : -1;

			// Selecting the active filter again clears it. For example, with filter 2 active,
			// choosing 2 gives -1 and logs filters off, while choosing 1 gives 1.
			if (stateFilter == -1) {
				AnalyticSingleton.INSTANCE.logEvent(Actions.SWITCH_OFF_STATE_FILTERS);
			} else {
				// Filters 1, 2 and 3 log scheduled, active and paused; any other value logs
				// completed.
				Actions action = Actions.SWITCH_COMPLETED_FILTER;
				if (filter == 1) {
					action = Actions.SWITCH_SCHEDULED_FILTER;
				} else if (filter == 2) {
					action = Actions.SWITCH_ACTIVE_FILTER;
				} else if (filter == 3) {
					action = Actions.SWITCH_PAUSED_FILTER;
				}
				
				AnalyticSingleton.INSTANCE.logEvent(action);
			}
		}
	};

	/**
	 * Intent bound to the list header for sort state changing.
	 */
	private FAReceiver<JobsFragment.JobsListOrderChanged> jobsListOrderChangedReceiver = new FAReceiver<JobsFragment.JobsListOrderChanged>() {
		@Override
		public void deliver(JobsFragment.JobsListOrderChanged result) {
			JobListHeaderCell.ORDER_BY temp = result.getOrderBy();

			if (orderBy == temp) {
				/* Invert on same ORDER_BY */
				orderDescending = !orderDescending;
			} else {
				// Choosing a different column always resets to ascending. For example, TIME
				// ascending, then TIME gives descending, then GEO_ORDERING gives ascending.
				orderDescending = false;
			}

			orderBy = temp;
		}
	};

	private FAReceiver<JobsViewList> jobsViewListReceiver = new FAReceiver<JobsViewList>() {
		@Override
		public void deliver(JobsViewList result) {
			// The pane is rebuilt from the activity's launch intent, not from the event.
			setRightFragment(new JobOverviewFragment(), getIntent());
		}
	};
	private FAReceiver<JobsViewMap> jobsViewMapReceiver = new FAReceiver<JobsViewMap>() {
		@Override
		public void deliver(JobsViewMap result) {
			// This map fragment comes from the maps package and is built through newInstance,
			// unlike the JobsMapFragment used in createFragments and jobSetCurrentReceiver.
			setRightFragment(com.ixsatra.app.maps.JobsMapFragment.newInstance(1, 0), getIntent());
		}

	};

	@Override
	protected void registerEventReceivers() {
		// The superclass registers its own receivers first; each event class below is bound to
		// exactly one receiver.
		super.registerEventReceivers();

		registerReceiver(JobsFragment.JobSetCurrent.class, jobSetCurrentReceiver);
		registerReceiver(JobsFragment.JobSelected.class, jobSelectedReceiver);
		
		registerReceiver(NewJobWizardActivity.JobCreated.class, jobCreatedReceiver);

		registerReceiver(JobActivity.JobDetailsView.class, jobDetailsViewReceiver);
		registerReceiver(JobActivity.JobTasksView.class, jobTasksViewReceiver);
		registerReceiver(JobActivity.JobCrewView.class, jobCrewViewReceiver);
		registerReceiver(JobActivity.JobCustomerDetailsView.class, jobCustomerDetailsViewReceiver);
		registerReceiver(JobActivity.JobAssetDetailsView.class, jobAssetDetailsViewReceiver);
		registerReceiver(JobActivity.JobAssetsView.class, jobAssetsViewReceiver);
		registerReceiver(JobActivity.JobTimesView.class, jobTimesViewReceiver);
		registerReceiver(JobActivity.JobCostView.class, jobCostViewReceiver);
		registerReceiver(JobActivity.JobPriceView.class, jobPriceViewReceiver);

		registerReceiver(JobsFragment.JobListTabSelected.class, jobListTabSelectedReceiver);
		registerReceiver(DashboardFullCell.StateFilterSelected.class, stateFilterSelectedReceiver);
		registerReceiver(JobsFragment.JobsListOrderChanged.class, jobsListOrderChangedReceiver);

		registerReceiver(JobsViewList.class, jobsViewListReceiver);
		registerReceiver(JobsViewMap.class, jobsViewMapReceiver);
	}
}
