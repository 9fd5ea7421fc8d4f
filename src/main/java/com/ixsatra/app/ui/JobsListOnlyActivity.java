package com.ixsatra.app.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.JobDbStore.TimespanFilter;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.maps.JobsMapActivity;
import com.ixsatra.app.ui.JobActivity.JobDetailsView;
import com.ixsatra.app.ui.JobsActivity.TAB;
import com.ixsatra.app.ui.JobsFragment.JobListTabSelected;
import com.ixsatra.app.ui.JobsFragment.JobSelected;
import com.ixsatra.app.ui.NewJobWizardActivity.JobCreated;
import com.ixsatra.app.ui.cells.LoginNotificationCell.LoginJump;
import com.ixsatra.app.ui.foundation.FAActivity.PageSpinnerHandler;
import com.ixsatra.app.ui.foundation.FAMenuItem.MenuActionSwitchToMap;
import com.ixsatra.app.ui.foundation.FASinglePaneActivity;
import com.ixsatra.app.utils.SyncUtils;

import java.util.Arrays;
import java.util.List;

import static com.ixsatra.app.ui.foundation.FAMenuItem.SWITCH_TO_MAP;

/**
 * Job list screen with two modes chosen by the "is_history" extra. History mode lists jobs for a
 * location or asset and has no tab spinner. Tab mode lists jobs by timespan tab. Every job opened
 * from here is shown in JobsActivity.
 */
public class JobsListOnlyActivity extends FASinglePaneActivity {

    private static List<String> tabLabels;
    private JobsActivity.TAB tab;
    private Location location;
    private Asset asset;
    private boolean isHistory;


    /**
     * TODAY holds only until initActivityState resolves the tab from the extras.
     */
    public JobsListOnlyActivity() {
        tab = TAB.TODAY;
    }

    /**
     * Passes the tab, mode, location and asset on so JobsActivity opens in the same context. In
     * tab mode, the list fragment's saved state is added as well.
     */
    private void launchJobsActivity(FAINTENT intent) {
        intent.putExtra("IPC_TAB", tab)
                .putExtra("is_history", isHistory)
                .putExtra("location", location)
                .putExtra("asset", asset);

        if (!isHistory) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragments_container);
            if (fragment == null) {
                // In tab mode nothing is launched while the container holds no fragment, so events
                // that arrive before the list is shown are dropped.
                return;
            }
            if (fragment instanceof JobsFragment) {
                JobsFragment f = (JobsFragment) fragment;
                Bundle fragStateBundle = new Bundle();
                f.saveState(fragStateBundle);
                intent.putExtras(fragStateBundle);
            }
        }

        intent.launch(JobsListOnlyActivity.this, JobsActivity.class);
    }

    @Override
    protected void registerEventReceivers() {
        super.registerEventReceivers();
        registerReceiver(LoginJump.class, new FAReceiver<LoginJump>() {
            @Override
            public void deliver(LoginJump data) {
                startActivity(new Intent(JobsListOnlyActivity.this, FAApplication.getAuthActivityClass()));
                finish();
            }
        });
        registerReceiver(JobSelected.class, jobSelectedReceiver);
        registerReceiver(JobDetailsView.class, jobDetailsReceiver);

        // History mode handles only login, selection and detail events. Job creation, tab changes
        // and the map action belong to the tab list alone.
        if (!isHistory) {
            registerReceiver(JobCreated.class, jobCreatedReceiver);
            registerReceiver(JobListTabSelected.class, new FAReceiver<JobListTabSelected>() {
                @Override
                public void deliver(JobListTabSelected data) {
                    // Keeps the field in step with the visible tab, so later launches and the map
                    // filter use it.
                    if (tab != data.getTab()) {
                        tab = data.getTab();
                    }
                }
            });
            registerMenuReceiver(SWITCH_TO_MAP, new FAReceiver<MenuActionSwitchToMap>() {
                @Override
                public void deliver(MenuActionSwitchToMap data) {
                    // Portrait opens the standalone map filtered by the current tab. Landscape
                    // re-sends the current job as a selection with "maps_show", so JobsActivity
                    // shows the map.
                    boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                    if (!isLandscape) {
                        Intent intent = new Intent(getBaseContext(), JobsMapActivity.class);
                        intent.putExtra("timeSpanFilter", timespanFilterFor(tab));
                        startActivity(intent);
                    } else {
                        AnalyticSingleton.INSTANCE.logEvent(Actions.SWITCH_TO_MAP);
                        JobSelected selected = new JobSelected(FAApplication.getCurrentJob(), null);
                        selected.putExtra("maps_show", true);
                        startWithIntent(selected);
                    }
                }

            });
        }
    }

    /**
     * Returns a TimespanFilter ordinal, so reordering that enum changes what every int already
     * passed means. For example, LAST_WEEK gives PREVIOUS_WEEK.ordinal(), and any unmapped tab
     * gives ALL.
     */
    public static int timespanFilterFor(TAB tab) {
        switch (tab) {
            case ALL:
                return TimespanFilter.ALL.ordinal();
            case LAST_WEEK:
                return TimespanFilter.PREVIOUS_WEEK.ordinal();
            case THIS_WEEK:
                return TimespanFilter.THIS_WEEK.ordinal();
            case NEXT_WEEK:
                return TimespanFilter.NEXT_WEEK.ordinal();
            case TODAY:
                return TimespanFilter.TODAY.ordinal();
            default:
                return TimespanFilter.ALL.ordinal();
        }
    }


    @Override
    protected boolean isTimeIconEnabled() {
        // Shown whenever time tracking is enabled, or in tab mode while a current job exists.
        return (!isHistory && FAApplication.getCurrentJob() != null) || settings.isCicoEnabled();
    }

    @Override
    protected String getTitleText() {
        if (isHistory) {
            return asset != null ? getString(R.string.jobs_list_equipment) : getString(R.string.jobs_list_jobs);
        } else {
            return "";
        }
    }

    @Override
    protected PageSpinnerHandler createSpinnerHandler() {
        if (isHistory) {
            return null;
        }
        tabLabels = null;
        tabLabels = Arrays.asList(getResources().getStringArray(R.array.tab_array));
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(this, R.layout.list_item_job_tabs, tabLabels);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_list_item_fa);
        return new PageSpinnerHandler(adapter, new ActionBar.OnNavigationListener() {

            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                // The position indexes TAB.values() directly, so R.array.tab_array must list
                // labels in TAB declaration order. The spinner also starts at tab.ordinal().
                FAApplication.setSelectedJobsTab(TAB.values()[position].toString());
                new JobsFragment.JobListTabSelected(TAB.values()[position]).broadcast();
                // The analytics tags are keyed by position, not by TAB. Any position past 4 logs
                // SELECT_JOBS_PAST.
                Actions actionTag;
                if (position == 0) {
                    actionTag = Actions.SELECT_JOBS_TODAY;
                } else if (position == 1) {
                    actionTag = Actions.SELECT_JOBS_ALL;
                } else if (position == 2) {
                    actionTag = Actions.SELECT_JOBS_THIS_WEEK;
                } else if (position == 3) {
                    actionTag = Actions.SELECT_JOBS_LAST_WEEK;
                } else if (position == 4) {
                    actionTag = Actions.SELECT_JOBS_NEXT_WEEK;
                } else {
                    actionTag = Actions.SELECT_JOBS_PAST;
                }

                AnalyticSingleton.INSTANCE.logEvent(actionTag);

                return true;
            }
        }, tab.ordinal());
    }

    @Override
    protected void initActivityState(Bundle intentExtras) {
        this.isHistory = intentExtras.getBoolean("is_history");

        // The tab comes from the extra, then the app's current tab, then TODAY, so it is never
        // null after this.
        tab = (TAB) intentExtras.getSerializable("IPC_TAB");

        if (tab == null) {
            tab = FAApplication.getCurrentTab();
        }

        if (tab == null) {
            tab = TAB.TODAY;
        }
        // Location and asset are only read in history mode. In tab mode they stay null and are
        // passed on as null.
        if (isHistory) {
            location = intentExtras.getParcelable("location");
            asset = intentExtras.getParcelable("asset");
        }

    }

    @Override
    protected boolean isSingleScreen() {
        return !isHistory;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 1 is the initial sync started in onResume. Only result 112 closes this screen;
        // any other result leaves it open.
        if (requestCode == 1) {
            if (resultCode == 112) {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FAApplication.buildGoogleApiClient((FAApplication) getApplication());
        getIntent().getBooleanExtra("autosync", false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume. The sync screen starts only once settings are complete and an
        // initial sync is still required.
        if (FAApplication.isSettingsComplete()) {
            if (settings.isFirstSync()) {
                Bundle extras = new Bundle();
                Intent syncIntent = new Intent(this, InitialSyncActivity.class);
                syncIntent.putExtra("sync_bundle", extras);
                startActivityForResult(syncIntent, 1);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the "IPC_TAB" key that initActivityState reads.
        getActivityArgs().putSerializable("IPC_TAB", tab);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void createInitialFragment() {
        if (isHistory) {
            showFragment(new JobHistoryFragment(), getIntent());
        } else {
            showFragment(new JobsFragment(), getIntent());
        }

    }

    public void openJobDetails() {
        // Does nothing without a current job.
        if (FAApplication.getCurrentJob() != null) {
            launchJobsActivity(new JobDetailsView(FAApplication.getCurrentJob(), FAApplication.getCurrentSlot()));
        }
    }

    private FAReceiver<JobSelected> jobSelectedReceiver = new FAReceiver<JobSelected>() {
        @Override
        public void deliver(JobSelected data) {
            startWithIntent(data);
        }
    };

    private FAReceiver<JobDetailsView> jobDetailsReceiver = new FAReceiver<JobDetailsView>() {
        @Override
        public void deliver(JobDetailsView data) {
            startWithIntent(data);
        }
    };

    private FAReceiver<JobCreated> jobCreatedReceiver = new FAReceiver<JobCreated>() {
        @Override
        public void deliver(JobCreated data) {
            if (isUseTwoPane()) {
                data.launch(JobsListOnlyActivity.this, JobsActivity.class);
            } else {
                data.launch(JobsListOnlyActivity.this, JobsActivity.class);
            }
        }
    };

    /**
     * All job navigation goes through launchJobsActivity so the tab and mode extras are always
     * attached.
     */
    private void startWithIntent(FAINTENT intent) {
        launchJobsActivity(intent);
    }
}
