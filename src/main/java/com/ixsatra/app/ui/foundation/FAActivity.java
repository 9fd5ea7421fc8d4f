/*
 * Abstract base activity that gives each subclass a navigation drawer, an options menu built from
 * FAMenuItem, a sliding bottom banner, FAINTENT receivers and the shared job and crew time keeping
 * flows. onCreate reads the arguments, lets the subclass set itself up through initActivityState,
 * sets the layout and wires the drawer toggle. onResume rebuilds and registers the FAINTENT
 * receivers, broadcasts queued intents and refreshes title, banner and menu; onPause undoes the
 * registrations. Time keeping runs through Popup request codes that come back through
 * onActivityResult. Each branch changes a Job, saves it to jobStore, broadcasts JobUpdated and
 * requests a sync. The current job and slot live in FAApplication statics; clockOutAfterCompleting
 * and pendingJob carry a clock-out through the completion popups.
 */
package com.ixsatra.app.ui.foundation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.ixsatra.app.R;
import com.ixsatra.app.Actions;
import com.ixsatra.app.AnalyticSingleton;
import com.ixsatra.app.Exceptions;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity;
import com.ixsatra.app.data.Mitel;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.intents.FAReceiver;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.AttachmentFormActivity;
import com.ixsatra.app.ui.AuthWebActivity;
import com.ixsatra.app.ui.CrewMembersActivity;
import com.ixsatra.app.ui.CrewMembersFragment;
import com.ixsatra.app.ui.CustomersListOnlyActivity;
import com.ixsatra.app.ui.InitialSyncActivity;
import com.ixsatra.app.ui.ItemsListOnlyActivity;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.JobHistoryFragment;
import com.ixsatra.app.ui.JobsActivity;
import com.ixsatra.app.ui.JobsFragment;
import com.ixsatra.app.ui.JobsListOnlyActivity;
import com.ixsatra.app.ui.ModalBottomSheet;
import com.ixsatra.app.ui.NewJobWizardActivity;
import com.ixsatra.app.ui.SettingsActivity;
import com.ixsatra.app.ui.SignatureNewActivity;
import com.ixsatra.app.ui.SyncDialog;
import com.ixsatra.app.ui.TasksListOnlyActivity;
import com.ixsatra.app.ui.cells.AttachmentListCell;
import com.ixsatra.app.ui.cells.JobListHeaderCell;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.AutoSaveContainer;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FAKotlinUtilsKt;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.InstanceReceiver;
import com.ixsatra.app.utils.Popup;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncUtils;
import com.ixsatra.app.utils.SystemUtils;
import com.ixsatra.app.widgets.DontPressWithParentButton;
import com.ixsatra.app.widgets.TimeIconDrawable;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import hirondelle.date4j.DateTime;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import unnamed.MessagingBridge;
import unnamed.StartupCheck;

/**
 * A common IxsaTra Activity superclass to unify common activity behaviours: navigation drawer, options menu built from
 * {@link FAMenuItem}, bottom banner, FAINTENT receivers and the shared job and crew time keeping flows.
 */
public abstract class FAActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener,
    Mitel.OnStatusChangedListener, Mitel.OnUnreadMessagesChangedListener {

  private static final String TAG = FAActivity.class.getSimpleName();
  /**
   * Package name passed to isPackageInstalled; it decides whether the drawer's forms entry reads
   * as "open" or "install".
   */
  private static String formsPackageName = "com.ixsatra.forms";

  /**
   * Carries the search text under "search_string". The search field's watcher broadcasts it on
   * each edit, and a barcode result queues one.
   */
  public static class Search extends FAINTENT {

    public Search() {
    }

    public Search(String searchString) {
      putExtra("search_string", searchString);
    }

    /**
     * Returns null for an instance built with the no-argument constructor, because getStringExtra
     * yields null for a missing key.
     */
    public String getSearchString() {
      return getStringExtra("search_string");
    }
  }

  public static class AttachmentView extends FAINTENT {

    public AttachmentView() {
    }

  }

  /**
   * Broadcast when the search field becomes empty, when the clear button empties it, and when the
   * search action view collapses.
   */
  public static class SearchClear extends FAINTENT {

    public SearchClear() {
    }

  }

  /**
   * Broadcast after the time keeping methods below save a changed job, so listeners can redraw
   * that job.
   */
  public static class JobUpdated extends FAINTENT {

    public JobUpdated(Job job) {
      putExtra("job", job);
    }

    public JobUpdated() {
    }

    /**
     * Null when the instance was built without a job, since getParcelableExtra returns null for a
     * missing key.
     */
    public Job getJob() {
      return getParcelableExtra("job");
    }
  }

  /**
   * Sent by onBottomActionClicked when the banner's dismiss button is pressed, just before the
   * banner slides out.
   */
  public static class BottomActionClicked extends FAINTENT {

    public BottomActionClicked() {
    }

  }

  /**
   * Set to null in onCreate when the drawer is disabled. Every use here checks for null first, so
   * drawer calls become no-ops for dialogs, persistent and non single-screen activities.
   */
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  /**
   * Keeps the inflated drawer_layout view even after drawerLayout is cleared, so inflateBanner can
   * still find the content layout.
   */
  private View rootView;
  /**
   * bannerButton and bannerText exist only after the drawer toggle inflates nav_banner_stub;
   * bannerEnabled tells updateBanner when they are safe to use.
   */
  private View bannerButton;
  /**
   * Job remembered by showCrewSelectionPopup while a clock-out is pending. clockOutCrew uses it
   * when called with a null job, and clears it once the clock-out is recorded.
   */
  private Job pendingJob;
  /**
   * Bottom banner, inflated lazily by inflateBanner on the first showBannerMessage. Null until
   * then, which the banner helpers treat as "not showing".
   */
  private RelativeLayout bannerLayout;
  private TextView bannerText;
  private boolean bannerEnabled;
  /**
   * Its text is the banner message; BannerTextRunnable sets it before the slide-in starts.
   */
  private DontPressWithParentButton bannerDismissButton;
  private View searchClearView, searchSubmitView;
  private EditText searchField;
  /**
   * Created on first use and then reused. It is shown under the fragment tag "bottom sheet", which
   * dismissBottomSheet and onDestroy look up.
   */
  private ModalBottomSheet bottomSheet;

  /**
   * True if this instance is running as a dialog.
   * <p/>
   * Do not set directly: leave it to calling {@link #configureDialogWindow()}.
   */
  private boolean dialogMode;
  /**
   * useTwoPane and useAppTitle come from resource booleans. homeScreenShown is true while the
   * drawer is open or moving and hides every menu item. syncDisabled hides the SYNC item.
   */
  private boolean useTwoPane, useAppTitle, homeScreenShown, syncDisabled;
  /**
   * Set when the user chose to complete a job before clocking out. clockOutCrew then records the
   * clock-out after completing. Any completion failure clears it. It survives recreation through
   * the activity arguments.
   */
  private boolean clockOutAfterCompleting = false;
  /**
   * Guards setDrawerHeader so user and company names are written only once per instance.
   */
  private boolean titlesSet = false;
  /**
   * Found in the drawer header by setupMitelSpinner; null before the drawer has first moved, which
   * is why their users check for null.
   */
  private ImageView statusIcon, unreadBadge;
  /**
   * InstanceReceivers registered with LocalBroadcastManager in onResume and unregistered in
   * onPause; the list itself is created in onCreate.
   */
  private List<InstanceReceiver> registeredReceivers;
  /**
   * Rebuilt by registerEventReceivers on each onResume, registered right after, and unregistered
   * in onPause. It only holds entries while the activity is resumed.
   */
  private List<FAINTENT.FaIntentRegistration<? extends FAINTENT>> intentRegistrations = new ArrayList<>();

  /**
   * Intent extras on first creation, or the saved "ACTIVITY_ARG" bundle after recreation. onCreate
   * replaces a missing value with an empty Bundle, so it is never null afterwards.
   */
  private Bundle activityArgs;
  /**
   * Null until onCreateOptionsMenu runs. rebuildOptionsMenu, searchWithDelay and collapseSearch
   * return early while it is null.
   */
  private Menu optionsMenu;
  private SubMenu overflowSubMenu;

  public final FaDataStores dataStores = FaDataStores.getInstance();

  /**
   * Maps an FAINTENT type to the objects that handle it. A menu item becomes a candidate in
   * rebuildOptionsMenu only when its intentClass is a key here. Hashtable rejects null keys and
   * values.
   */
  private Hashtable<Class<? extends FAINTENT>, List<Object>> receiversByType = new Hashtable<>();

  /**
   * stateSaved is set in onPause and checked in the next onResume to call onReturnFromBackground.
   */
  protected final TransientState transientState = new TransientState();
  /**
   * Optional container from setAutoSaveContainer, saved with the instance state and restored in
   * onCreate.
   */
  private AutoSaveContainer autoSaveContainer;
  /**
   * FAINTENTs that arrive before the receivers are registered. onResume broadcasts them after
   * registration and then drops the list.
   */
  private List<FAINTENT> pendingIntents;
  protected Settings settings;

  /**
   * The layout must contain R.id.drawer_layout: onCreate casts and dereferences it without a null
   * check, even when the drawer ends up disabled.
   */
  protected abstract int getLayoutResId();

  /**
   * Hook that runs after setContentView and the drawer lookup, but before the action bar is styled
   * and the navigation spinner is set up.
   */
  protected void setupLayout() {
  }

  /**
   * @return the title; a " - " separates the title from the subtitle
   */
  protected abstract String getTitleText();

  /**
   * Initializes the activity from its arguments, before the content view is set.
   *
   * @param extras activity arguments (not null)
   */
  protected abstract void initActivityState(Bundle extras);

  /**
   * Runs before the arguments are read and before any layout exists. A subclass that calls
   * configureDialogWindow here has dialogMode set before onCreate decides on the transition and on
   * the drawer.
   */
  protected void onPreCreate() {
  }

  /**
   * False disables the drawer through isDrawerDisabled; only single-screen activities get a
   * drawer.
   */
  protected boolean isSingleScreen() {
    return false;
  }

  /**
   * Gates the TIME menu item in rebuildOptionsMenu, on top of needing a registered receiver.
   */
  protected boolean isTimeIconEnabled() {
    return false;
  }

  /**
   * When true, configureDialogWindow still marks the activity as a dialog but leaves the window's
   * size and dim settings alone.
   */
  protected boolean shouldSkipWindowSetup() {
    return false;
  }

  /**
   * Creates a {@link PageSpinnerHandler} to add page spinner handling.
   * <p/>
   * Returns null by default (No page spinner).
   */
  protected PageSpinnerHandler createSpinnerHandler() {
    return null;
  }

  /**
   * Holds the adapter, listener and initial position for the action bar list navigation that
   * setupNavigationSpinner installs.
   */
  public static class PageSpinnerHandler {

    private SpinnerAdapter adapter;
    private ActionBar.OnNavigationListener listener;
    private int selection;

    public PageSpinnerHandler(SpinnerAdapter adapter, ActionBar.OnNavigationListener listener, int selection) {
      this.adapter = adapter;
      this.listener = listener;
      this.selection = selection;
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The drawer toggle gets first refusal, so the home icon opens or closes the drawer when one
    // exists. The method returns true for every item.
    if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
      return true;
    }
    int itemId = item.getItemId();
    if (itemId == android.R.id.home) {
      // With no drawer toggle, or when the toggle declines, the home icon goes through the same
      // close-drawer, navigate-up or open-drawer logic as the back arrow.
      handleBackNavigation();
    } else {
      closeDrawerAsync();
      // Other items are mapped back to their FAMenuItem by id. A fresh instance of its intentClass
      // is broadcast, and the receiver registered through registerMenuReceiver does the work.
      FAMenuItem menuItem = FAMenuItem.fromId(itemId);
      // The overflow entry only opens its submenu, so it broadcasts nothing.
      if (menuItem != null && menuItem != FAMenuItem.OVERFLOW_MENU) {
        try {
          // newInstance needs an accessible no-argument constructor. A failure is logged and
          // nothing is broadcast.
          menuItem.intentClass.newInstance().broadcast();
        } catch (InstantiationException e) {
          CrashReporting.logException(e);
        } catch (IllegalAccessException e) {
          CrashReporting.logException(e);
        }
      }
    }
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // ACTION_OUTSIDE reaches the activity only because configureDialogWindow sets
    // FLAG_WATCH_OUTSIDE_TOUCH. A tap outside a non-persistent dialog window finishes it.
    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
      //click outside the window
      if (dialogMode && !isPersistent()) {
        finish();
        return true;
      }
    }
    return false;
  }

  /**
   * Extra saved state; stateSaved lets onResume tell a return from onPause apart from a fresh
   * start.
   */
  protected static class TransientState extends AutoSaveContainer {

    Boolean stateSaved = false;

  }

  /**
   * Returns true if the activity should go into two pane mode, showing both menu and content.
   */
  protected boolean isUseTwoPane() {
    return useTwoPane;
  }

  /**
   * Used only when the drawer is disabled: the toolbar's navigation icon then acts as the back key
   * and gets the toolbar background colour.
   */
  protected void setupToolbarNavigation() {
    Toolbar toolbar = (Toolbar) findViewById(com.ixsatra.app.R.id.action_bar);
    if (toolbar != null) {
      toolbar.setNavigationOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onBackPressed();
        }
      });

      toolbar.setBackgroundColor(getColor(R.color.toolbar_background));
    }
  }

  @Override
  public void onBackPressed() {
    // An open drawer is closed first. At the root of the task the user is asked to confirm
    // leaving, and the answer returns under POP_CONFIRM_EXIT. Otherwise the normal back behaviour
    // runs, and any exception it throws is logged rather than crashing.
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      closeDrawerAsync();
    } else {
      if (isTaskRoot()) {
        new Popup(R.array.confirm_exit).showPopup(this, POP_CONFIRM_EXIT);
      } else {
        try {
          super.onBackPressed();
          overridePendingTransition(2130772065, 2130772066);
        } catch (Exception e) {
          CrashReporting.logException(e);
        }
      }
    }
  }

  /**
   * Request codes shared by Popup results and startActivityForResult. onActivityResult switches on
   * the combined set, so every value here and in the private block must stay distinct.
   */
  final static int POP_ASSIGN_CREW_MEMBER = 40,
      POP_CONFIRM_EXIT = 85,
      REQUEST_CREW_MEMBER_ASSIGNMENT = 17,
      REQUEST_WEB_FINISH = 95,
      REQUEST_PROMPT_FOR_JOB_START = 36,
      POP_PROMPT_FOR_JOB_START = 8,
      REQUEST_JOB_COMPLETION = 10,
      REQUEST_SIGNATURE = 19,
      REQUEST_BARCODE_READ = 79;

  /**
   * Popup codes used only inside this class. Each is answered by the matching case in
   * onActivityResult.
   */
  final static private int
      POP_COMPLETE_JOB = 9,
      POP_PAUSE_JOB = 33,
      POP_CHOOSE_CREW_MEMBERS = 41,
      POP_INVOICE_EXPORT_VERIFICATION = 42,
      POP_COMPLETE_JOB_CONFIRMATION = 43,
      POP_CREW_WARNING = 44,
      POP_PROMPT_START = 98,
      POP_PROMPT_CREW_START = 99,
      POP_PROMPT_TRAVEL_START = 100,
      POP_PROMPT_CREW_TRAVEL_START = 101,
      POP_CONFIRM_CLOCKOUT = 102,
      POP_PAUSE_ALL_JOBS_CONFIRMATION = 103,
      POP_CONFIRMATION_DESIRED_SELF = 104;

  @SuppressLint("DefaultLocale")
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ");");
    if (resultCode == RESULT_OK) {
      // A null data leaves both positive and neutral false, so branches that test only these flags
      // treat a missing Intent as a negative answer.
      boolean positive = data != null ? data.getBooleanExtra("alert_positive_action", false) : false;
      boolean neutral = data != null ? data.getBooleanExtra("neutral_action", false) : false;
      Job job = FAApplication.getCurrentJob();
      // An empty uuid when there is no data, so the StringUtils.isEmpty checks below fall back to
      // the current job.
      String jobUuid = data != null ? data.getStringExtra("job_uuid") : "";

      switch (requestCode) {
        // Settings returned. If it reports a sign-out, the auth screen is started with CLEAR_TOP
        // and this activity finishes.
        case REQUEST_WEB_FINISH:
          if (data == null) {
            return;
          }
          if (data.getBooleanExtra(SettingsActivity.EXTRA_SIGNED_OUT, false)) {
            Intent intent = new Intent(this, AuthWebActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
          }
          break;
        case REQUEST_BARCODE_READ:
          if (data == null) {
            return;
          }
          // Queued rather than broadcast: onActivityResult runs before onResume, and the FAINTENT
          // receivers are only registered in onResume.
          String query = data.getStringExtra("barcode");
          addPendingIntent(new Search(query));
          break;
        case POP_CONFIRM_EXIT:
          if (data == null) {
            return;
          }
          // A positive exit disconnects the shared Google API client before finishing, with the
          // same transition pair used by onBackPressed.
          if (data.getBooleanExtra("alert_positive_action", false)) {

            FAApplication app = (FAApplication) getApplicationContext();
            app.disconnectGoogleApi();
            finish();
            overridePendingTransition(2130772065, 2130772066);
          }
          break;
        case REQUEST_PROMPT_FOR_JOB_START:
          // A null current job throws inside the try, so it ends as a logged exception and a
          // toast.
          if (positive) {
            try {
              Log.d("Brightline", "onActivityResult REQUEST_PROMPT_FOR_JOB_START: " + job.getJobId());
              promptJobStart(job);
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;
        case POP_PROMPT_FOR_JOB_START:
          try {
            // Asks about starting work only when travel has not started. The answer returns as
            // REQUEST_PROMPT_FOR_JOB_START and goes on to promptJobStart.
            if (!job.hasTravelStarted()) {
              new Popup(R.array.prompt_job_start, android.R.drawable.ic_dialog_info).showPopup(this, REQUEST_PROMPT_FOR_JOB_START);
            }
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;

        case POP_COMPLETE_JOB:
          try {
            // Only when the user may complete the job. The assign-crew question that follows
            // returns as POP_ASSIGN_CREW_MEMBER.
            if (job.canBeCompleted(settings.getUserUuidOrMobile())) {
              new Popup(R.array.assign_crew_member).showPopup(this, POP_ASSIGN_CREW_MEMBER);
            }
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;
        case POP_ASSIGN_CREW_MEMBER:
          if (positive) {
            try {
              // The job comes from the uuid when one was passed, while the crew list always comes
              // from the current job.
              assignCrewMembers((!StringUtils.isEmpty(jobUuid) ? dataStores.jobStore.get(jobUuid) : job), job.getActiveCrewList());
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;
        case REQUEST_JOB_COMPLETION:
          if (data == null) {
            return;
          }
          // Crew returned by the signature screen in completion mode; completeJobForCrew is called
          // with remove=false, so these members are clocked out rather than removed.
          ArrayList<CrewMember> completingCrew = data.getParcelableArrayListExtra("crew_members");
          try {
            completeJobForCrew((StringUtils.isEmpty(jobUuid) ? job : dataStores.jobStore.get(jobUuid)), completingCrew, false);
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;
        case REQUEST_CREW_MEMBER_ASSIGNMENT:
          if (data == null) {
            return;
          }
          ArrayList<CrewMember> assignmentCrew = data.getParcelableArrayListExtra("crew_members");
          try {
            // Result of the crew screen started by completeCrewForJob. The chosen members go
            // through handleCrewAssignment without the restore prompt.
            assignCrewMembers((StringUtils.isEmpty(jobUuid) ? job : dataStores.jobStore.get(jobUuid)), assignmentCrew);
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;
        case POP_PAUSE_JOB:
          if (positive) {
            // The reason typed into the input popup. A solo job, or one without crew state control
            // that is not a team job, is paused at once; otherwise the crew screen chooses who
            // pauses.
            String pauseReason = data.getStringExtra("input_text");
            try {
              if (job.getActiveCrew().size() == 1 || (!FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isTeamJob())) {
                pauseJob(job, pauseReason);
              } else {
                startCrewMembersActivity(new CrewMembersFragment.CrewPause(job, pauseReason));
              }
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
            }
          }
          break;
        case POP_CONFIRM_CLOCKOUT:
          // The clock-out entry is written only if every travelling slot could be ended; one
          // failure leaves the user clocked in.
          if (positive && endAllTravelling()) {
            dataStores.timeEntryStore.clockIn("clockout");
          }
          break;
        case POP_PAUSE_ALL_JOBS_CONFIRMATION:
          if (positive) {
            try {
              // Positive pauses every active job and clocks out only if all pauses succeeded.
              if (pauseAllActiveJobs()) {
                dataStores.timeEntryStore.clockIn("clockout");
              }
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          } else if (neutral) {
            Job pJob = FAKotlinUtilsKt.findFirstJobWithStateTwo();
            if (pJob != null) {
              clockOutAfterCompleting = true;
              completeCrewForJob(pJob);
            }
          }
          break;
        case POP_CHOOSE_CREW_MEMBERS:
          if (data == null) {
            return;
          }
          // Answer to the signer popup from showCrewSelectionPopup. Positive opens the signature
          // screen; negative completes or removes the crew directly, as the "remove" extra says.
          ArrayList<CrewMember> members = data.getParcelableArrayListExtra("crew_members");
          boolean remove = data.getBooleanExtra("remove", false);

          if (!StringUtils.isEmpty(jobUuid)) {
            job = dataStores.jobStore.get(jobUuid);
          }
          try {
            if (positive) {
              startSignature(job, members, remove);
            } else {
              completeJobForCrew(job, members, remove);
            }
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;

        case POP_COMPLETE_JOB_CONFIRMATION:
          if (data == null) {
            return;
          }
          ArrayList<CrewMember> popCrew = data.getParcelableArrayListExtra("crew_members");
          boolean removeAction = data.getBooleanExtra("remove", false);
          if (!StringUtils.isEmpty(jobUuid)) {
            job = dataStores.jobStore.get(jobUuid);
          }

          // Confirmation from handleCrewAssignment in restore mode; only a positive answer moves
          // on to choosing the signer.
          if (positive) {
            try {
              showCrewSelectionPopup(job, popCrew, removeAction);
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;

        case POP_INVOICE_EXPORT_VERIFICATION:
          if (data == null) {
            return;
          }
          ArrayList<CrewMember> invCrew = data.getParcelableArrayListExtra("crew_members");
          boolean invRemove = data.getBooleanExtra("remove", false);
          if (!StringUtils.isEmpty(jobUuid)) {
            job = dataStores.jobStore.get(jobUuid);
          }

          // Reached from showCrewSelectionPopup when the job already has a signature; positive
          // completes or removes the listed crew without signing again.
          if (positive) {
            try {
              completeJobForCrew(job, invCrew, invRemove);
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;

        case POP_CREW_WARNING:
          if (data == null) {
            return;
          }
          ArrayList<CrewMember> cwCrew = data.getParcelableArrayListExtra("crew_members");
          ArrayList<CrewMember> fullCrew = data.getParcelableArrayListExtra("full_crew");
          boolean cwRemove = data.getBooleanExtra("remove", false);

          try {
            // With remove set, the listed members are removed and the job's remaining active crew
            // goes back through assignment. Without it, the "full_crew" list is used. A negative
            // answer completes for the listed crew.
            if (positive) {
              if (cwRemove) {
                Job cwJob = (StringUtils.isEmpty(jobUuid)) ? job : dataStores.jobStore.get(jobUuid);
                removeCrewMembers(cwJob, cwCrew, false);
                final ArrayList<CrewMember> crew = getCrewList(cwJob);
                if (crew == null) {
                  Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
                  return;
                }
                handleCrewAssignment(cwJob, crew, false);
              } else {
                handleCrewAssignment(job, fullCrew, cwRemove);
              }
            } else {
              completeJobForCrew(job, cwCrew, cwRemove);
            }
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }
          break;

        case POP_PROMPT_START:
          if (positive) {
            try {
              // The job is started before the time entry is written, so if the start throws, no
              // clock-in is recorded.
              clockIn(job);
              dataStores.timeEntryStore.clockIn("clockin");
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;

        case POP_PROMPT_CREW_START:
          if (positive) {
            try {
              clockIn(job);
              dataStores.timeEntryStore.clockIn("clockin");
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          } else if (neutral) {
            Log.d("Marlow", "Selected neutral button");
            startCrewMembersActivity(new CrewMembersFragment.CrewStart(job));
          }
          break;

        case POP_PROMPT_TRAVEL_START:
          if (positive) {
            try {
              // Travel starts before the clock-in entry, for the same reason as the start
              // branches.
              startTravel(job);
              dataStores.timeEntryStore.clockIn("clockin");
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          }
          break;

        case POP_PROMPT_CREW_TRAVEL_START:
          if (positive) {
            try {
              startTravel(job);
              dataStores.timeEntryStore.clockIn("clockin");
            } catch (Exception e) {
              CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
              CrashReporting.logException(e);
              Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
            }
          } else if (neutral) {
            startCrewMembersActivity(new CrewMembersFragment.CrewTravelStart(job));
          }
          break;

        case POP_CONFIRMATION_DESIRED_SELF:
          // Only a negative answer writes the clock-out entry; a positive one leaves the user
          // clocked in.
          if (!positive) {
            dataStores.timeEntryStore.clockIn("clockout");
          }
          break;

        case REQUEST_SIGNATURE:
          if (data == null) {
            return;
          }
          // Signature taken in remove mode (see startSignature), so the signed crew is removed
          // from the job and a sync requested.
          ArrayList<CrewMember> crewMembers = data.getParcelableArrayListExtra("crew_members");
          try {
            removeCrewAndSync(job, crewMembers);
          } catch (Exception e) {
            CrashReporting.recordKey("Timestamp", Long.toString(System.currentTimeMillis()));
            CrashReporting.logException(e);
            Toast.makeText(this, R.string.job_complete_failed, Toast.LENGTH_SHORT).show();
          }

          break;
        default:
          // Unknown codes, including the code 0 used by the open-slots popup in requestClockOut,
          // go to the superclass.
          super.onActivityResult(requestCode, resultCode, data);
          break;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
  }

  /**
   * Registered in onResume just before connecting the shared client. On connect it starts location
   * updates only if no request exists yet, then unregisters itself so a later connect does not
   * repeat this.
   */
  GoogleApiClient.ConnectionCallbacks playServicesCallback = new GoogleApiClient.ConnectionCallbacks() {

    @Override
    public void onConnected(Bundle arg0) {
      if (FAApplication.locationRequest == null) {
        FAApplication.requestLocationUpdates(300000, 100);
      }
      FAApplication.googleApiClient.unregisterConnectionCallbacks(playServicesCallback);
    }

    @Override
    public void onConnectionSuspended(int result) {
    }
  };

  private void focusSearchField() {
    // Focus is cleared first and requested again in a later posted message, so requestFocus and
    // the keyboard run even when the field already had focus.
    searchField.post(new Runnable() {
      @Override
      public void run() {
        searchField.clearFocus();
        searchField.post(new Runnable() {
          @Override
          public void run() {
            searchField.requestFocus();
            ActivityHelper.showKeyboard(FAActivity.this, searchField);
          }
        });
      }
    });
  }

  /**
   * Each edit broadcasts either Search with the text or SearchClear, and the clear button is shown
   * only while there is text. It is removed before programmatic setText calls so those do not
   * broadcast.
   */
  private TextWatcher searchTextWatcher = new TextWatcher() {

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      String text = searchField.getText().toString();
      if (StringUtils.isEmpty(text)) {
        new SearchClear().broadcast();
        searchClearView.setVisibility(View.GONE);
      } else {
        new Search(text).broadcast();
        searchClearView.setVisibility(View.VISIBLE);
      }
    }
  };

  /**
   * Broadcasts search changes from the search field and shows the clear button while it holds text.
   */
  private void attachSearchWatcher() {
    searchField.addTextChangedListener(searchTextWatcher);
    // Matches the clear button to text already in the field, such as text set by searchWithDelay.
    boolean isSearching = !StringUtils.isEmpty(searchField.getText().toString());
    searchClearView.setVisibility(isSearching ? View.VISIBLE : View.GONE);
  }

  /**
   * These three runnables go through runOnUiThread; the Async wrappers below check the target view
   * for null before posting.
   */
  private Runnable openDrawerRunnable = new Runnable() {
    @Override
    public void run() {
      drawerLayout.openDrawer(Gravity.LEFT);
    }
  };
  private Runnable closeDrawerRunnable = new Runnable() {
    @Override
    public void run() {
      drawerLayout.closeDrawer(Gravity.LEFT);
    }
  };
  private Runnable hideBannerRunnable = new Runnable() {
    @Override
    public void run() {
      // A banner that is already hidden is left alone. The slide-out listener makes it INVISIBLE
      // once the animation ends.
      if (!isBannerShowing()) {
        return;
      }
      onBannerUpdating();

      bannerLayout.startAnimation(slideOutAnimation);

    }
  };

  /**
   * Clocks the user in to the specified job, ending travel first if the first crew member is travelling.
   */
  private void clockIn(Job job) throws Exceptions.CrewMemberCantEndTravellingException,
      Exceptions.JobCantBeStartedException {
    // Assumes at least one active crew member: get(0) throws on an empty list, and the callers
    // catch that as a generic failure.
    List<CrewMember> crewList = job.getActiveCrew();
    String crewMemberId = settings.getUserUuidOrMobile();
    DateTime dt = DateUtils.today();
    // Travel is judged by the first crew member, but it is ended and the job started for the user
    // id from settings.
    if (crewList.get(0).isInTransit()) {
      job.endTravelAt(crewMemberId, dt);
    }
    job.startJob(crewMemberId, dt);
    dataStores.jobStore.save(job);
    new JobUpdated(job).broadcast();
    // Every job change in this class requests a sync with notification mode 3.
    requestSyncWithMode(this, 3);
  }

  /**
   * Completes the job for the given crew members, ending their travel first where needed.
   */
  protected void clockOutCrew(Job job, List<CrewMember> completingCrew) {

    // A null job is allowed only while a clock-out is pending; pendingJob then stands in for it.
    if (job == null && clockOutAfterCompleting) {
      job = pendingJob;
    }

    DateTime dt = DateUtils.today();
    boolean clockedSelf = false;

    for (CrewMember cm : completingCrew) {
      String crewMemberId = cm.getUserId();

      // The started state is read from the job's own crew member, while transit comes from the
      // passed-in list. Example: with A started and B only scheduled, only A is completed.
      if (job.getCrewMember(crewMemberId).isStarted() || cm.isInTransit()) {
        boolean isSelf;
        try {
          //if crew member is travelling end that first
          if (cm.isInTransit()) {
            job.endTravelAt(crewMemberId, dt);
          }
          job.completeFor(crewMemberId, dt);
          isSelf = cm.getUserId().equals(settings.getUserUuidOrMobile());
        } catch (Exceptions.CrewMemberCantEndTravellingException e) {
          clockOutAfterCompleting = false;
          CrashReporting.logException(e);
          new Popup(R.array.clock_out_failed).startPopup(this);
          return;
        } catch (Exceptions.JobCantBeCompletedException e) {
          clockOutAfterCompleting = false;
          CrashReporting.logException(e);
          new Popup(R.array.clock_out_failed).startPopup(this);
          return;
        }
        if (isSelf) {
          clockedSelf = true;
        }
      }
    }

    // Saved once after all completions, so the job is persisted as a whole.
    dataStores.jobStore.save(job);


    // The clock-out entry is written before JobUpdated and the sync, so listeners see the new time
    // state.
    if (clockOutAfterCompleting) {
      dataStores.timeEntryStore.clockIn("clockout");
      clockOutAfterCompleting = false;
      pendingJob = null;
    }

    new JobUpdated(job).broadcast();
    requestSyncWithMode(this, 3);
    // Asks whether to stay clocked in only when the user completed their own work, CICO is on,
    // they are clocked in, and no slot is active or travelling. Example: 0 + 0 = 0 shows the
    // popup; 1 + 0 = 1 skips it.
    if (clockedSelf
        && settings.isCicoEnabled()
        && dataStores.timeEntryStore.isClockedIn()
        && dataStores.timeSlotStore.getStateTwoCount() + dataStores.timeSlotStore.getSubstate16Count() == 0) {
      new Popup(R.array.confirm_self_clocked).showPopup(this, POP_CONFIRMATION_DESIRED_SELF);
    }
  }

  /**
   * Pauses every in-progress job the user is working on. Returns false if any pause failed.
   */
  private boolean pauseAllActiveJobs() {
    // Walks the state-two slots newest first. For each active job the user can pause, it pauses
    // with the clock-out reason and saves.
    Iterator iterator = dataStores.timeSlotStore.getIterator(2,
        TimeSlotDbStore.TimespanFilterSlots.ALL,
        JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true));
    while (iterator.hasNext()) {
      Job job = ((TimeSlot) iterator.next()).getJob();
      try {
        DateTime dt = DateUtils.today();
        if (job.isActive()) {
          if (job.getCrewMember(settings.getUserUuidOrMobile()).canPause()) {
            job.pauseWithReason(settings.getUserUuidOrMobile(), getString(R.string.pause_reason_clock_out), dt);
            dataStores.jobStore.save(job);
            new JobUpdated(job).broadcast();
          }
        }
      } catch (Exceptions.JobCantBePausedException e) {
        CrashReporting.logException(e);
        Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
        return false;
      } catch (Exception e) {
        CrashReporting.logException(e);
        Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
        return false;
      }
    }
    requestSyncWithMode(this, 3);
    return true;
  }

  private boolean endAllTravelling() {
    String uuid = settings.getUserUuidOrMobile();

    // -1 makes the iterator cover slots of every state; the substate test below picks the
    // travelling ones.
    Iterator iterator = dataStores.timeSlotStore.getIterator(-1,
        TimeSlotDbStore.TimespanFilterSlots.ALL,
        JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true));
    while (iterator.hasNext()) {
      TimeSlot timeSlot = (TimeSlot) iterator.next();
      // Substate 0x10 (16) is the one counted as travelling in requestClockOut. Each such job ends
      // travel for the user and is saved without a JobUpdated broadcast.
      if (timeSlot.getSubstate() == 0x10) {
        Job job = timeSlot.getJob();
        try {
          job.endTravel(uuid);
          dataStores.jobStore.save(job);
        } catch (Exceptions.CrewMemberCantEndTravellingException e) {
          CrashReporting.logException(e);
          Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
          return false;
        }
      }
    }
    requestSyncWithMode(this, 3);
    return true;
  }

  /**
   * Called before the banner is shown or hidden.
   */
  protected void onBannerUpdating() {
  }

  /**
   * Get the list of members assigned to a job. Returns null if something goes wrong
   */
  private ArrayList<CrewMember> getCrewList(Job job) {
    // The active crew is cast to ArrayList. Any failure, such as a different List type, is logged
    // and shown as a toast, and the method returns null, which callers must check.
    ArrayList<CrewMember> crewList;
    try {
      List list = job.getActiveCrew();
      crewList = (ArrayList<CrewMember>) list;
    } catch (Exception e) {
      CrashReporting.logException(e);
      Toast.makeText(FAActivity.this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
      return null;
    }
    return crewList;
  }

  private void hideBanner() {
    if (bannerLayout == null) {
      return;
    }
    // Hides at once with no animation; onResume uses it to drop a banner left over from before.
    bannerLayout.setVisibility(View.INVISIBLE);
  }

  /**
   * Built only after the banner's first layout pass; while they are null, BannerTextRunnable shows
   * the banner without animation.
   */
  private TranslateAnimation slideInAnimation;
  private TranslateAnimation slideOutAnimation;

  /**
   * Will inflate the banner layout and store references to it as {@link #bannerLayout} and {@link #bannerDismissButton}.
   * The banner will be set to View.INVISIBLE.
   */
  private void inflateBanner() {

    // Inflates only once: later calls return at once because the layout already exists.
    if (bannerLayout != null) {
      return;
    }

    ViewGroup parentLayout = (ViewGroup) rootView.findViewById(R.id.content_relative_layout);
    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    bannerLayout = (RelativeLayout) inflater.inflate(R.layout.bottomactions, parentLayout, false);
    bannerLayout.setVisibility(View.INVISIBLE);
    // Added into content_relative_layout of rootView, pinned to the bottom by ALIGN_PARENT_BOTTOM,
    // and left INVISIBLE until a message shows it.
    parentLayout.addView(bannerLayout);

    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    bannerLayout.setLayoutParams(params);

    // swallow clicks on the banner itself
    bannerLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
      }
    });

    // Looked up through the activity only after the banner was added, so the ID is found inside
    // the new layout.
    bannerDismissButton = (DontPressWithParentButton) findViewById(R.id.banner_dismiss_button);

    // Posted because the banner's height is known only after layout. Both animations move it by
    // exactly that height: in from below, and out downwards.
    bannerLayout.post(new Runnable() {
      @Override
      public void run() {
        float height = bannerLayout.getHeight();

        slideInAnimation = new TranslateAnimation(0, 0, height, 0);
        slideInAnimation.setDuration(300);
        // fillAfter keeps the end position until onAnimationEnd clears the animation, so the
        // banner does not jump back.
        slideInAnimation.setFillAfter(true);
        slideInAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            bannerLayout.setVisibility(View.VISIBLE);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            bannerLayout.clearAnimation();
          }
        });

        slideOutAnimation = new TranslateAnimation(0, 0, 0, height);
        slideOutAnimation.setDuration(300);
        slideOutAnimation.setFillAfter(true);
        slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // INVISIBLE rather than GONE, so the banner keeps its size for the next slide-in.
            bannerLayout.setVisibility(View.INVISIBLE);
            bannerLayout.clearAnimation();
          }
        });
      }
    });
  }

  /**
   * The banner will appear at the bottom.
   *
   * @param message the short text of the banner. Must be very short.
   */
  public void showBannerMessage(final String message) {

    // On first use the banner is inflated and the text is set in a later posted message, which
    // gives the animation setup posted by inflateBanner a chance to run first.
    if (bannerLayout == null) {
      inflateBanner();
      // defer execution
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          runOnUiThread(new BannerTextRunnable(message));
        }
      });
    } else {
      runOnUiThread(new BannerTextRunnable(message));
    }
  }

  /**
   * Sets the message and slides the banner in. If the banner is already visible it does nothing,
   * so a second message while one shows is dropped.
   */
  private class BannerTextRunnable implements Runnable {

    private final String text;

    public BannerTextRunnable(String text) {
      this.text = text;
    }

    @Override
    public void run() {
      if (isBannerShowing()) {
        return;
      }
      onBannerUpdating();
      bannerDismissButton.setText(text);
      if (slideInAnimation != null) {
        bannerLayout.startAnimation(slideInAnimation);
      } else {
        showBanner();
      }
    }
  }

  /**
   * Hides the sync menu item.
   */
  protected void setSyncDisabled() {
    // Takes effect the next time rebuildOptionsMenu runs; the menu is not rebuilt here.
    syncDisabled = true;
  }

  private boolean isBannerShowing() {
    if (bannerLayout == null) {
      return false;
    } else {
      // VISIBLE is set by the slide-in listener at animation start, so a banner that is still
      // sliding in already counts as showing.
      return bannerLayout.getVisibility() == View.VISIBLE;
    }
  }

  private void showBanner() {
    if (bannerLayout == null) {
      return;
    }
    bannerLayout.setVisibility(View.VISIBLE);
  }

  /**
   * Builds "(job id) start" from the current slot, or from Selected.selectedTimeSlot as a fallback. The id
   * "Local" is replaced by a string resource.
   */
  private String buildBannerText(Job job) {
    // The placeholder id "Local" is shown as the not-synced string instead.
    String jobId = job.getJobId();
    if (jobId.equals("Local")) {
      jobId = getString(R.string.job_not_synced);
    }

    String time = "";
    try {
      Calendar calendar = Calendar.getInstance();

      try {
        TimeSlot slot = FAApplication.getCurrentSlot();
        // The current slot is preferred, then Selected.selectedTimeSlot. With neither, the whole
        // text is empty, job id included.
        if (slot == null) {
          slot = Selected.selectedTimeSlot;
        }
        if (slot == null) {
          return "";
        }
        long startseconds = slot.getStartDatetime();
        // Slot start times are in seconds and Calendar wants milliseconds, hence the factor of
        // 1000.
        calendar.setTimeInMillis(startseconds * 1000);

        time = DateUtils.formatDateTimeInZone(this, DateTime.forInstant(calendar.getTimeInMillis(), calendar.getTimeZone()),
            TimeZone.getDefault(), DateUtils.DateTimeOrder.DATE_TIME);
      } catch (Exception e) {
        CrashReporting.logException(e);
      }

      return "(" + jobId + ") " + time;
    } catch (NullPointerException e) {
      CrashReporting.logException(e);
      CrashReporting.recordKey("action_log", job.getActionLog().toString());
      return jobId;
    }

  }

  /**
   * Shows the selected job in the drawer's job button, once the drawer has been opened.
   */
  protected void updateBanner(Job job) {
    // A no-op until the drawer has first moved and inflated the banner stub. A null job shows the
    // no-job text and disables the button.
    if (!bannerEnabled) {
      return;
    }

    if (job == null) {
      bannerText.setText(getString(R.string.banner_no_current_job));
      bannerButton.setEnabled(false);
    } else {
      bannerText.setText(buildBannerText(job));
      bannerButton.setEnabled(true);
    }
  }

  public void updateTitle() {
    final String title = getTitleText();
    // Example: "Jobs - Today" gives title "Jobs" and subtitle "Today" when showsSubtitle is true,
    // or title "Today" with no subtitle when it is false. Only the first two parts are used.
    final String[] subtitles = title.split(" - ");

    if (isUseAppTitle()) {
      // With use_app_title set, the full string is the title and the subtitle is not touched.
      setTitle(title);
      getSupportActionBar().setTitle(title);
    } else {
      if (subtitles.length == 1) {
        setTitle(title);
        getSupportActionBar().setTitle(title);
      } else {
        if (showsSubtitle()) {
          setTitle(title);
          getSupportActionBar().setTitle(subtitles[0]);
          getSupportActionBar().setSubtitle(subtitles[1]);
        } else {
          setTitle(subtitles[1]);
          getSupportActionBar().setTitle(subtitles[1]);
          getSupportActionBar().setSubtitle(null);
        }
      }
    }


  }

  protected boolean isUseAppTitle() {
    return useAppTitle;
  }

  /**
   * True keeps a dialog window open on outside touches and also disables the drawer.
   */
  protected boolean isPersistent() {
    return false;
  }

  /**
   * Read once in onCreate to seed syncDisabled.
   */
  protected boolean isSyncDisabledByDefault() {
    return false;
  }

  protected boolean showsSubtitle() {
    return true;
  }

  /**
   * Decides which menu items show in the action bar and which in the overflow menu.
   */
  private void rebuildOptionsMenu() {
    // The menu exists only after onCreateOptionsMenu; before that there are no groups to toggle.
    if (optionsMenu == null) {
      return;
    }

    // One of these slots is kept for the overflow icon, so at most max-1 items are placed before
    // the overflow item is added.
    final int maxMenuItems = getResources().getInteger(R.integer.max_menu_items);

    final List<FAMenuItem> candidates = new ArrayList<FAMenuItem>();

    final List<FAMenuItem> primaryMenu = new ArrayList<FAMenuItem>();
    final List<FAMenuItem> overflowMenu = new ArrayList<FAMenuItem>();

    for (FAMenuItem item : FAMenuItem.values()) {
      // A menu item is a candidate only when its intent type has a receiver target and the drawer
      // is not showing; TIME and SYNC need extra checks.
      boolean isVisible = !homeScreenShown && receiversByType.containsKey(item.intentClass);
      switch (item) {
        case TIME:
          isVisible &= isTimeIconEnabled();
          break;
        case SYNC:
          isVisible &= FAApplication.isSyncEnabled() && !syncDisabled;
          break;

      }
      if (isVisible) {
        candidates.add(item);
      }
    }

    List<FAMenuItem> optionalItems = new ArrayList<FAMenuItem>();
    for (FAMenuItem item : candidates) {
      // Always-shown items fill the primary slots first; once the slots are full they compete with
      // the optional items.
      if (item.isAlwaysShown()) {
        if (primaryMenu.size() < maxMenuItems - 1) {
          primaryMenu.add(item);
        } else {
          optionalItems.add(item);
        }
      } else if (item.isOverflowOnly()) {
        overflowMenu.add(item);
      } else {
        optionalItems.add(item);
      }
    }

    //add only icon if no overflow and it is the only optional item
    if (overflowMenu.size() == 0 && optionalItems.size() == 1) {
      primaryMenu.add(optionalItems.remove(0));
    }

    // Example: max 4, always-shown A and B, optional C, D and E: A, B and C go to the bar, D and E
    // to the overflow, and the overflow icon is added as the fourth.
    for (FAMenuItem item : optionalItems) {
      if (primaryMenu.size() < maxMenuItems - 1) {
        primaryMenu.add(item);
      } else {
        overflowMenu.add(item);
      }
    }
    if (!overflowMenu.isEmpty()) {
      primaryMenu.add(FAMenuItem.OVERFLOW_MENU);
      // Once an overflow exists, SYNC always moves into it, even if it had a primary slot.
      if (candidates.contains(FAMenuItem.SYNC)) {
        primaryMenu.remove(FAMenuItem.SYNC);
        overflowMenu.add(FAMenuItem.SYNC);
      }
      // The submenu's groups are updated only when the overflow has items; otherwise the overflow
      // icon itself is hidden by the loop below.
      for (FAMenuItem item : FAMenuItem.values()) {
        overflowSubMenu.setGroupVisible(item.getGroupId(), overflowMenu.contains(item));
      }
    }
    for (FAMenuItem item : FAMenuItem.values()) {
      // Visibility is toggled by each item's group id, since every item was added in
      // onCreateOptionsMenu and stays in the menu.
      optionsMenu.setGroupVisible(item.getGroupId(), primaryMenu.contains(item));
    }
  }

  protected void searchWithDelay(final String text) {

    // Needs the menu, and with it searchField, which is created together with the menu.
    if (optionsMenu == null) {
      return;
    }
    //give the activity time to finish building the options menu
    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
      @Override
      public void run() {

        // The watcher is removed so this setText does not broadcast. If the view is already
        // expanded it is attached again, which also updates the clear button; otherwise the search
        // view is expanded.
        searchField.removeTextChangedListener(searchTextWatcher);
        searchField.setText(text);
        // The search item is looked up by index, using SEARCH's order as its position in the menu.
        final MenuItem searchItem = optionsMenu.getItem(FAMenuItem.SEARCH.getOrder());
        boolean visible = MenuItemCompat.isActionViewExpanded(searchItem);
        if (visible) {
          attachSearchWatcher();
        } else {
          MenuItemCompat.expandActionView(searchItem);
        }
      }
    }, 300);

  }

  public void hideBannerAsync() {
    if (bannerLayout == null) {
      return;
    }
    runOnUiThread(hideBannerRunnable);
  }

  public void openDrawerAsync() {
    if (drawerLayout == null) {
      return;
    }
    runOnUiThread(openDrawerRunnable);
  }

  public void closeDrawerAsync() {
    if (drawerLayout == null) {
      return;
    }
    runOnUiThread(closeDrawerRunnable);
  }

  /**
   * Override this to register all FAINTENT receivers in this activity.
   */
  protected void registerEventReceivers() {

    // Both collections are cleared on each resume. Receiver targets added earlier through
    // addReceiverTarget are dropped too, so subclasses that override this method should call
    // super.
    intentRegistrations.clear();
    receiversByType.clear();

    registerMenuReceiver(FAMenuItem.SYNC, new FAReceiver<FAMenuItem.MenuActionSync>() {
      @Override
      public void deliver(FAMenuItem.MenuActionSync intent) {
        // Open editors are saved before the manual sync starts, so their changes are part of it.
        refreshFragmentsAfterSync();
        SyncUtils.startManualSync(FAActivity.this);
      }
    });
    registerMenuReceiver(FAMenuItem.TIME, new FAReceiver<FAMenuItem.MenuActionTime>() {
      @Override
      public void deliver(FAMenuItem.MenuActionTime intent) {
        closeDrawerAsync();
        // The time bottom sheet opens only when there is a current job or CICO is enabled.
        if (FAApplication.getCurrentJob() != null || settings.isCicoEnabled()) {
          openBottomSheet();
        }
      }
    });
    registerReceiver(Popup.class, new FAReceiver<Popup>() {
      @Override
      public void deliver(Popup intent) {
        // Popups broadcast from anywhere as FAINTENTs are started by whichever FAActivity is
        // resumed.
        intent.startPopup(FAActivity.this);
      }
    });
    registerReceiver(JobsFragment.JobSelected.class, new FAReceiver<JobsFragment.JobSelected>() {
      @Override
      public void deliver(JobsFragment.JobSelected intent) {
        Job job = intent.getJob();
        TimeSlot slot = intent.getTimeSlot();
        CrashReporting.log(Log.DEBUG, TAG, "JobSelected received (timestamp: " + System.currentTimeMillis() + "). Job = " + (job != null ? job.getUuid() : "null"));
        CrashReporting.recordKey("SetCurrentJob", "job_" + (job == null ? "null" : job.getUuid()) + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
        // The current slot changes only with a non-null job, so clearing the job leaves the
        // previous slot in place.
        FAApplication.setCurrentJob(job);
        if (job != null) {
          CrashReporting.recordKey("SetCurrentSlot", "slot_" + (slot != null ? slot.getUuid() : "null") + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
          FAApplication.setCurrentSlot(slot);
        }
        refreshAfterJobChange(job);
      }
    });
    registerReceiver(JobsFragment.JobSetCurrent.class, new FAReceiver<JobsFragment.JobSetCurrent>() {
      @Override
      public void deliver(JobsFragment.JobSetCurrent intent) {
        Job job = intent.getJob();
        TimeSlot slot = intent.getTimeSlot();
        CrashReporting.log(Log.DEBUG, TAG, "JobSetCurrent received (timestamp: " + System.currentTimeMillis() + "). Job = " + (job != null ? job.getUuid() : "null"));
        CrashReporting.recordKey("SetCurrentJob", "job_" + (job == null ? "null" : job.getUuid()) + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
        FAApplication.setCurrentJob(job);
        if (job != null) {
          CrashReporting.recordKey("SetCurrentSlot", "slot_" + (slot != null ? slot.getUuid() : "null") + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
          FAApplication.setCurrentSlot(slot);
        }
        refreshAfterJobChange(job);
      }
    });
    registerReceiver(NewJobWizardActivity.JobCreated.class, new FAReceiver<NewJobWizardActivity.JobCreated>() {
      @Override
      public void deliver(NewJobWizardActivity.JobCreated intent) {
        Job job = intent.getJob();
        CrashReporting.log(Log.DEBUG, TAG, "JobCreated received (timestamp: " + System.currentTimeMillis() + "). Job = " + (job != null ? job.getUuid() : "null"));
        CrashReporting.recordKey("SetCurrentJob", "job_" + (job == null ? "null" : job.getUuid()) + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
        FAApplication.setCurrentJob(job);
        TimeSlot slot = null;
        try {
          // The job's first time slot becomes current. A missing slot, or a null job, is logged
          // and the previous slot stays.
          slot = job.getTimeSlots().get(0);
          FAApplication.setCurrentSlot(slot);
        } catch (Exception e) {
          CrashReporting.logException(e);
          CrashReporting.recordKey("SetCurrentSlot", "slot_" + (slot != null ? slot.getUuid() : "null") + "_" + getClass().getSimpleName() + "_timestamp_" + System.currentTimeMillis());
        }
        refreshAfterJobChange(job);
      }
    });

    registerReceiver(FAFragment.Populate.class, new FAReceiver<FAFragment.Populate>() {
      @Override
      public void deliver(FAFragment.Populate intent) {
        // Populate carries no job, so the current job is read back from FAApplication.
        Job job = FAApplication.getCurrentJob();
        refreshAfterJobChange(job);
      }
    });

    // Both history results open the jobs list activity through the spawner.
    registerReceiver(JobHistoryFragment.LocationHistoryReceived.class, new FAReceiver.ActivitySpawner<>(this, JobsListOnlyActivity.class));
    registerReceiver(JobHistoryFragment.AssetHistoryReceived.class, new FAReceiver.ActivitySpawner<>(this, JobsListOnlyActivity.class));

    registerReceiver(AttachmentListCell.AttachmentEdit.class, new FAReceiver<AttachmentListCell.AttachmentEdit>() {
      @Override
      public void deliver(AttachmentListCell.AttachmentEdit intent) {
        String jobId = intent.getJob() != null ? intent.getJob().getJobId() : "";
        AnalyticSingleton.INSTANCE.logEvent(Actions.EDIT_ATTACHMENT, jobId);
        intent.launch(FAActivity.this, AttachmentFormActivity.class);
      }
    });
  }

  /**
   * Updates the title now and the job related items once the main thread is free.
   */
  private void refreshAfterJobChange(final Job job) {
    // The title changes at once. The menu, time icon and banner are refreshed in a posted message
    // after the current one finishes.
    updateTitle();
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        refreshJobState(job);
      }
    });
  }

  private void refreshJobState(Job job) {
    rebuildOptionsMenu();
    updateTimeIcon(job);
    updateBanner(job);
  }

  /**
   * Override to change the 'time and expenses' icon rendering
   *
   * @param job the current job
   */
  protected void updateTimeIcon(Job job) {
    // The user's crew rate picks the icon colour. Example: 3 gives the paused colour, 4 travel,
    // and any other non-zero value the "other" colour. With no job or a rate of 0, the icon is
    // left as it is.
    int state = 0;
    if (job != null) {
      state = job.getCrewMemberRate(FAApplication.getSettings().getUserUuidOrMobile(), false);
    }
    if (state == 0) {
      return;
    }
    int colorResource = state == 1 ? R.color.time_state_scheduled
        : state == 2 ? R.color.time_state_active
        : state == 3 ? R.color.time_state_paused
        : state == 4 ? R.color.time_state_travel
        : R.color.time_state_other;
    final FAMenuItem time = FAMenuItem.TIME;
    time.setCustomIcon(TimeIconDrawable.create(this, colorResource));
    if (optionsMenu != null) {
      // Updated only when the menu already exists; otherwise the custom icon is applied when the
      // menu item is next drawn.
      MenuItem option = optionsMenu.findItem(time.getMenuId());
      if (option != null) {
        option.setIcon(time.getIcon(this));
      }
    }
  }

  /**
   * Asks for a pause reason if the job can be paused, otherwise explains why it can't.
   */
  public void requestPause(Job selected) {
    boolean active = selected.getCrewMemberRate(FAApplication.getSettings().getUserUuidOrMobile(), false) == 2;
    boolean pauseRequired = !FAWorkflowPermissions.isCrewStateControlEnabled(selected);
    // The reason prompt opens when the job is active, or when the user's rate is 2 and crew state
    // control is off. Any other case is refused: with a sync-pending popup if the job is dirty,
    // otherwise with a toast.
    if (!selected.isActive() && (!active || !pauseRequired)) {
      if (selected.isDirty()) {
        new Popup(R.array.sync_pending).startPopup(this);
      } else {
        Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
      }

    } else {
      new Popup(R.array.pause_reason).showInputPopup(this, POP_PAUSE_JOB);
    }
  }

  private void refreshMitelStatus() {
    View headerLayout = findViewById(R.id.nav_header_layout);
    if (headerLayout == null) {
      return;
    }
    // The spinner is rebuilt first, then set to the status ordinal, so the mitel_status entries
    // must follow the enum order.
    setupMitelSpinner();
    Mitel mitel = Mitel.getInstance(this);
    updateMitelUnread(mitel.requestUnreadCount(this));
    ((Spinner) headerLayout.findViewById(R.id.nav_mitel_status)).setSelection(mitel.requestStatus(this).ordinal());
  }

  private void setDrawerHeader() {
    // Names are written once per instance, on the first drawer movement.
    if (titlesSet) {
      return;
    }
    View headerLayout = findViewById(R.id.nav_header_layout);
    if (headerLayout == null) {
      return;
    }
    ((TextView) headerLayout.findViewById(R.id.nav_header_user)).setText(FAApplication.getSettings().getUserName());
    ((TextView) headerLayout.findViewById(R.id.nav_header_company)).setText(FAApplication.getSettings().getCompanyName());
    titlesSet = true;
  }

  @Override
  public void onNothingSelected(AdapterView<?> parent) {

  }

  @Override
  public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    Mitel mitel = Mitel.getInstance(this);
    // The spinner position is taken as the status index and the icon level. A programmatic
    // setSelection elsewhere can also lead here.
    mitel.setStatusByIndex(position);
    if (statusIcon != null) {
      statusIcon.setImageLevel(position);
    }
  }

  @Override
  public void onStatusChanged(Mitel.MitelStatus status) {
    View headerLayout = findViewById(R.id.nav_header_layout);
    ((Spinner) headerLayout.findViewById(R.id.nav_mitel_status)).setSelection(status.ordinal());
  }

  @Override
  public void onUnreadMessagesChanged(int unread) {
    updateMitelUnread(unread);
  }

  private void updateMitelUnread(int unread) {
    View headerLayout = findViewById(R.id.nav_header_layout);
    boolean enabled = Mitel.getInstance(this).isConnected();
    TextView unreadCountView = (TextView) headerLayout.findViewById(R.id.nav_unread_count);
    if (enabled) {
      if (Mitel.getInstance(this).isConnected()) {
        // Exactly 1 uses the singular string; any other count, 0 included, is formatted into
        // messages_unread. Example: 3 gives that string with 3.
        if (unread == 1) {
          unreadCountView.setText(R.string.messages_one_unread);
        } else {
          unreadCountView.setText(String.format(getString(R.string.messages_unread), unread));
        }
      } else {
        unreadCountView.setText(R.string.messages_not_connected);
      }
    } else {
      unreadCountView.setText(R.string.messages_signed_out);
    }

    // When connected the badge level shows whether any messages are unread; when disconnected the
    // badge is removed from layout.
    if (Mitel.getInstance(this).isConnected()) {
      if (unreadBadge != null) {
        if (enabled) {
          unreadBadge.setVisibility(View.VISIBLE);
          if (unread > 0) {
            unreadBadge.setImageLevel(Mitel.MitelUnread.UNREAD_MESSAGES.ordinal());
          } else {
            unreadBadge.setImageLevel(Mitel.MitelUnread.NO_UNREAD_MESSAGES.ordinal());
          }
        } else {
          unreadBadge.setVisibility(View.INVISIBLE);
        }
      }
    } else if (unreadBadge != null) {
      unreadBadge.setVisibility(View.GONE);
    }

  }

  private void updateMitelViews() {
    View headerLayout = findViewById(R.id.nav_header_layout);
    if (headerLayout == null) {
      return;
    }
    // The clock section needs CICO. The status spinner and the messaging entry need support and a
    // connection; the messaging header needs only support.
    headerLayout.findViewById(R.id.nav_clock_layout).setVisibility(settings.isCicoEnabled() ? View.VISIBLE : View.GONE);
    View mitelSpinner = headerLayout.findViewById(R.id.nav_mitel_status_layout);
    if (mitelSpinner != null) {
      mitelSpinner.setVisibility(Mitel.getInstance(this).isConnected() && Mitel.isSupported() ? View.VISIBLE : View.GONE);
    }
    View mitelHeaderLayout = headerLayout.findViewById(R.id.nav_mitel_header);
    if (mitelHeaderLayout != null) {
      mitelHeaderLayout.setVisibility(Mitel.isSupported() == false ? View.GONE : View.VISIBLE);
    }
    View msnLayout = findViewById(R.id.nav_msn_layout);
    if (msnLayout != null) {
      msnLayout.setVisibility(Mitel.isSupported() && Mitel.getInstance(this).isConnected() ? View.VISIBLE : View.GONE);
    }
    View formsLayout = findViewById(R.id.nav_forms_layout);
    if (!settings.isProntoFormsEnabled()) {
      formsLayout.setVisibility(View.GONE);
    } else {
      // The forms entry reads "open" when the forms package is installed and "install" when it is
      // not.
      boolean formsInstalled = isPackageInstalled(formsPackageName);
      if (formsInstalled) {
        TextView formsText = (TextView) findViewById(R.id.nav_forms_text);
        formsText.setText(getString(R.string.nav_menu_forms));
      } else {
        TextView formsText = (TextView) findViewById(R.id.nav_forms_text);
        formsText.setText(getString(R.string.nav_menu_install_forms));
      }
      formsLayout.setVisibility(View.VISIBLE);
    }
  }

  private void updateFormsVisibility() {
    View headerLayout = findViewById(R.id.nav_header_layout);
    if (headerLayout == null) {
      return;
    }
    // Same forms logic as updateMitelViews, but reachable without refreshing the messaging views.
    View formsLayout = findViewById(R.id.nav_forms_layout);
    if (!settings.isProntoFormsEnabled()) {
      formsLayout.setVisibility(View.GONE);
    } else {
      boolean formsInstalled = isPackageInstalled(formsPackageName);
      if (formsInstalled) {
        TextView formsText = (TextView) findViewById(R.id.nav_forms_text);
        formsText.setText(getString(R.string.nav_menu_forms));
      } else {
        TextView formsText = (TextView) findViewById(R.id.nav_forms_text);
        formsText.setText(getString(R.string.nav_menu_install_forms));
      }
      formsLayout.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Check whether a package is installed
   */
  private boolean isPackageInstalled(String packageName) {
    PackageManager pm = getPackageManager();
    boolean installed = false;
    try {
      // getPackageInfo throws NameNotFoundException for an absent package; that is the only
      // failure mapped to false.
      pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

  /**
   * Set up the required methods and variables to receive Mitel status updates.
   */
  private void setupMitelSpinner() {
    // Runs on each drawer movement, so the adapter and listener are replaced each time. The status
    // icon restarts at level 0 until a selection arrives.
    updateMitelViews();
    updateFormsVisibility();
    View headerLayout = findViewById(R.id.nav_header_layout);
    Spinner statusList = (Spinner) headerLayout.findViewById(R.id.nav_mitel_status);
    if (statusList == null) {
      return;
    }
    ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.mitel_status, R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    statusList.setAdapter(adapter);
    statusList.setOnItemSelectedListener(this);
    statusIcon = ((ImageView) headerLayout.findViewById(R.id.nav_mitel_status_icon));
    statusIcon.setImageLevel(0);
    unreadBadge = (ImageView) headerLayout.findViewById(R.id.nav_unread_badge);
    updateMitelUnread(Mitel.getInstance(this).requestUnreadCount(this));
  }

  /*
   * Drawer toggle listener. Inflates the drawer's job button and register a home screen flag.
   */
  private ActionBarDrawerToggle getDrawerToggle() {
    // Tracks whether the drawer shows. IDLE records whether it ended open; DRAGGING and SETTLING
    // count as shown at once. The title, header and menu follow that flag.
    ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {

      @Override
      public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);

        switch (newState) {

          case DrawerLayout.STATE_IDLE:
            homeScreenShown = drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT);
            break;
          case DrawerLayout.STATE_SETTLING:
          case DrawerLayout.STATE_DRAGGING:

            // The ViewStub can be inflated only once, so bannerEnabled marks that it is done and
            // later movements skip this block.
            if (!bannerEnabled) {
              ((ViewStub) findViewById(R.id.nav_banner_stub)).inflate();
              bannerButton = findViewById(R.id.nav_banner_button);
              bannerText = (TextView) findViewById(R.id.nav_banner_text);
              bannerButton.setEnabled(false);
              bannerEnabled = true;
              updateBanner(FAApplication.getCurrentJob());
            }
            homeScreenShown = true;
            break;
        }
        /*
         * While the drawer shows, display the application name as a static title.
         */
        if (homeScreenShown) {
          // While the drawer shows, page list navigation is turned off and the app label becomes
          // the title without a subtitle.
          getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
          String name = getString(getApplicationInfo().labelRes);
          setTitle(name);
          getSupportActionBar().setTitle(name);
          getSupportActionBar().setSubtitle(null);
          // The header is refreshed only while the drawer moves, not when it settles.
          if (newState != DrawerLayout.STATE_IDLE) {
            setDrawerHeader();
            refreshMitelStatus();
          }
          // When the user id is the literal "mobile", the crew entry in the header is hidden.
          if (FAApplication.getSettings().getUserUuidOrMobile().equals("mobile")) {
            View headerLayout = findViewById(R.id.nav_header_layout);
            headerLayout.findViewById(R.id.nav_header_crew).setVisibility(View.GONE);
          }
        } else {
          // A closed drawer restores the page spinner and the activity's own title.
          setupNavigationSpinner();
          updateTitle();

        }
        rebuildOptionsMenu();
      }
    };
    return drawerToggle;
  }


  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    if (drawerToggle != null) {
      // Brings the toggle icon in line with the drawer state after restoration.
      drawerToggle.syncState();
    }
  }

  public Bundle getActivityArgs() {
    return activityArgs;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (drawerToggle != null) {
      drawerToggle.onConfigurationChanged(newConfig);
    }
    // applyLocale restarts the activity only if the new locale differs from the resources' locale.
    Locale locale = newConfig.locale;
    applyLocale(locale);
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Log.d("Tobin", "" + getClass().getName());
    // From Android N on, file URI handling is adjusted before anything else can share a file URI.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      SystemUtils.applyFileUriPolicy(this);
    }
    CrashReporting.log(Log.INFO, TAG, "onCreate for activity: " + getClass().getSimpleName());
    settings = FAApplication.getSettings();

    useAppTitle = getResources().getBoolean(R.bool.use_app_title);
    useTwoPane = getResources().getBoolean(R.bool.use_two_pane);
    // Seeded before onPreCreate, so a subclass can still call setSyncDisabled there.
    syncDisabled = isSyncDisabledByDefault();
    onPreCreate();
    // Only full-screen activities override the enter transition; dialogMode must already be set by
    // onPreCreate for dialogs to skip it.
    if (!dialogMode) {
      if (isSingleScreen()) {
        overridePendingTransition(2130772063, 2130772064);
      } else {
        overridePendingTransition(2130772063, 2130772064);
      }
    }
    // A saved state always carries "ACTIVITY_ARG" because onSaveInstanceState writes it, along
    // with the pending clock-out flag.
    if (bundle != null) {
      activityArgs = bundle.getBundle("ACTIVITY_ARG");
      clockOutAfterCompleting = activityArgs.getBoolean("clockOutAfterCompleting", false);
    } else {
      activityArgs = getIntent().getExtras();
    }
    if (activityArgs == null) {
      activityArgs = new Bundle();
    }

    transientState.restoreState(bundle);
    // Only a container set before this point, in onPreCreate for example, gets its state back.
    if (autoSaveContainer != null) {
      autoSaveContainer.restoreState(bundle);
    }
    // Runs before setContentView, as its contract says; the arguments are non-null at this point.
    initActivityState(activityArgs);

    setContentView(getLayoutResId());
    getWindow().setBackgroundDrawable(null);

    drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
    // rootView keeps the layout so the banner can be added even when the drawer is locked and
    // drawerLayout is cleared below.
    rootView = drawerLayout;
    if (isDrawerDisabled()) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      drawerLayout = null;
    }

    setupLayout();

    // The theme must provide an action bar: getSupportActionBar is used without a null check here
    // and in updateTitle.
    getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_background));
    getSupportActionBar().setLogo(R.drawable.ic_drawer);
    getSupportActionBar().setIcon(R.drawable.ic_drawer);
    getSupportActionBar().setHomeButtonEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getSupportActionBar().setDisplayShowTitleEnabled(true);

    setupNavigationSpinner();

    // setActionBarHidden has to be called before this point, in onPreCreate, initActivityState or
    // setupLayout.
    if (actionBarHidden) {
      getSupportActionBar().hide();
    }

    if (isDrawerDisabled()) {
      drawerToggle = null;
    } else {
      drawerToggle = getDrawerToggle();
      // Attaching the toggle makes onDrawerStateChanged above run on each drawer movement.
      drawerLayout.setDrawerListener(drawerToggle);
    }

    registeredReceivers = new ArrayList<InstanceReceiver>();

    if (settings.isGaFirstRun()) {
      Log.d(TAG, "Analytics firstRun");
      settings.setGaFirstRun(false);
    }

    // The job store cleanup runs at most once; the done flag is set right after it.
    if (settings.isCleanupRequired() && settings.isCleanupAllowed()) {
      FaDataStores.getInstance().jobStore.cleanup();
      settings.setCleanupDone(true);
    }

    // Without a drawer the toolbar's navigation icon is wired to back instead.
    if (isDrawerDisabled()) {
      setupToolbarNavigation();
    }
  }

  private boolean isDrawerDisabled() {
    // The drawer exists only for a single-screen activity that is neither a dialog nor persistent;
    // any other case disables it.
    return dialogMode || isPersistent() || !isSingleScreen();
  }

  private boolean actionBarHidden;

  /**
   * Hides the action bar when the activity is created.
   */
  protected void setActionBarHidden() {
    actionBarHidden = true;
  }

  public void applyLocale(Locale locale) {
    Resources resources = getResources();
    DisplayMetrics displayMetrics = resources.getDisplayMetrics();
    Configuration configuration = resources.getConfiguration();
    // After the configuration is updated, the activity restarts as a new Intent of the same class,
    // which carries none of this instance's extras.
    if (!locale.equals(configuration.locale)) {
      configuration.locale = locale;
      resources.updateConfiguration(configuration, displayMetrics);
      // Restart the activity to reflect language change
      Intent intent = new Intent(this, getClass());
      startActivity(intent);
      finish();
    }
  }

  /**
   * Shows the activity as a dimmed dialog window scaled to a share of the screen.
   */
  protected void configureDialogWindow() {
    // dialogMode is set even when the window setup is skipped, so outside touches and the drawer
    // still treat the activity as a dialog.
    dialogMode = true;
    if (shouldSkipWindowSetup()) {
      return;
    }
    DisplayMetrics dm = getResources().getDisplayMetrics();
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    WindowManager.LayoutParams params = getWindow().getAttributes();
    params.alpha = 1.0f;
    params.dimAmount = 0.5f;
    params.x = 0;
    // Example: a screen 1000 pixels high and a height percent resource of 80 give 800; width is
    // scaled the same way.
    params.height = scaleHeight(dm.heightPixels);
    params.width = scaleWidth(dm.widthPixels);
    params.y = 0;
    getWindow().setAttributes(params);
  }

  protected int scaleHeight(int height) {
    // The integer percent is divided by 100f and the result truncated.
    return (int) (height * getResources().getInteger(R.integer.dialog_height_percent) / 100f);
  }

  protected int scaleWidth(int width) {
    return (int) (width * getResources().getInteger(R.integer.dialog_width_percent) / 100f);
  }

  /**
   * Closes the open drawer, otherwise navigates up to the parent activity or opens the drawer if there is none.
   */
  protected void handleBackNavigation() {
    if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
      closeDrawerAsync();
    } else {
      // NavUtils reads the parent from the manifest. Without one the drawer opens instead, which
      // does nothing when the drawer is disabled.
      Intent upIntent = NavUtils.getParentActivityIntent(this);
      if (upIntent == null) {
        openDrawerAsync();
      } else {
        // NEW_TASK with CLEAR_TOP brings the parent to the front with the activities above it
        // cleared; this one then finishes with the back transition.
        upIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(upIntent);
        overridePendingTransition(2130772065, 2130772066);
        finish();
      }
    }
  }

  private void setupNavigationSpinner() {
    final PageSpinnerHandler spinnerHandler = createSpinnerHandler();
    // Without a handler, standard navigation is restored, which also undoes list mode left from
    // before.
    if (spinnerHandler == null) {
      getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
      return;
    }
    getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    getSupportActionBar().setListNavigationCallbacks(spinnerHandler.adapter, new ActionBar.OnNavigationListener() {

      private boolean initialized;

      @Override
      public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // the first callback only reports the initial selection
        if (!initialized) {
          initialized = true;
          return true;
        } else {
          return spinnerHandler.listener.onNavigationItemSelected(itemPosition, itemId);
        }
      }
    });
    // Selecting the initial item after installing the callbacks sets the shown page without
    // reaching the subclass listener.
    getSupportActionBar().setSelectedNavigationItem(spinnerHandler.selection);
  }

  /**
   * Adds the overflow sub menu and every {@link FAMenuItem} to both the menu and the overflow;
   * {@link #rebuildOptionsMenu()} decides which of them are visible.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    optionsMenu = menu;
    // The overflow is a real submenu that is always shown as an action, and it holds copies of the
    // items.
    overflowSubMenu = menu.addSubMenu(FAMenuItem.OVERFLOW_MENU.getGroupId(), FAMenuItem.OVERFLOW_MENU.getMenuId(), FAMenuItem.OVERFLOW_MENU.getOrder(), "");
    MenuItem overflowItem = overflowSubMenu.getItem();
    overflowItem.setTitle(FAMenuItem.OVERFLOW_MENU.getTitleResId());
    overflowItem.setIcon(FAMenuItem.OVERFLOW_MENU.getIcon(this));
    MenuItemCompat.setShowAsAction(overflowItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
    for (FAMenuItem item : FAMenuItem.values()) {
      if (item != FAMenuItem.OVERFLOW_MENU) {
        // Search gets only the main-menu entry, with an action view. Every other item goes into
        // both the overflow and the main menu, and rebuildOptionsMenu picks which copy is visible.
        if (item == FAMenuItem.SEARCH) {
          setupSearchMenuItem(item.addTo(this, menu));
        } else {
          item.addTo(this, overflowSubMenu);
          item.addTo(this, menu);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  /**
   * Handles the search menu
   */
  private void setupSearchMenuItem(final MenuItem searchItem) {
    MenuItemCompat.setActionView(searchItem, R.layout.collapsible_edittext);
    MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_ALWAYS);
    searchField = (EditText) MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_field);
    searchClearView = MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_clear);
    searchSubmitView = MenuItemCompat.getActionView(searchItem).findViewById(R.id.search_submit);
    // Returning false lets the default expand still run after focusing the field and attaching the
    // watcher.
    searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
      @Override
      public boolean onMenuItemClick(MenuItem item) {
        FAActivity.this.focusSearchField();
        FAActivity.this.attachSearchWatcher();
        return false;
      }
    });
    searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionCollapse(MenuItem item) {
        // The watcher is removed before the text is cleared, so setText(null) does not broadcast;
        // a single SearchClear is sent explicitly instead.
        searchField.removeTextChangedListener(searchTextWatcher);
        searchField.clearFocus();
        searchField.setText(null);
        // clear adapter
        new SearchClear().broadcast();
        // hide keyboard
        ActivityHelper.hideKeyboard(FAActivity.this, searchField);

        return true;
      }

      @Override
      public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
      }
    });

    searchClearView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The watcher is attached at this point, so emptying the text broadcasts SearchClear and
        // hides this button.
        searchField.setText("");
        focusSearchField();
      }
    });

    searchSubmitView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSearchSubmitClicked(v);
      }
    });

    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String text = searchField.getText().toString();
        // Submitting empty text collapses the search. The keyboard is hidden in every case and the
        // action is consumed.
        if (StringUtils.isEmpty(text)) {
          MenuItemCompat.collapseActionView(searchItem);
        }
        ActivityHelper.hideKeyboard(FAActivity.this, searchField);
        return true;
      }
    });
  }

  private void onSearchSubmitClicked(View v) {
    List<Fragment> fragments = getSupportFragmentManager().getFragments();
    if (fragments.isEmpty()) {
      return;
    }

    // The most recently listed fragment decides; only a FASearchListFragment is asked for the
    // camera permission.
    Fragment tail = fragments.get(fragments.size() - 1);
    if (tail instanceof FASearchListFragment) {
      ((FASearchListFragment) tail).requestCameraPermission();
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (optionsMenu != null) {
      // Recomputes visibility each time the menu is prepared, so the latest receivers, drawer
      // state and sync flag show.
      rebuildOptionsMenu();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    // The hardware menu key opens the overflow submenu, which holds the hidden items.
    if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_UP) {
      if (optionsMenu != null && overflowSubMenu != null) {
        optionsMenu.performIdentifierAction(FAMenuItem.OVERFLOW_MENU.getMenuId(), 0);
        return true;
      }
    }
    return super.onKeyUp(keyCode, event);
  }

  @Override
  protected void onResume() {
    try {
      super.onResume();
    } catch (IllegalArgumentException e) {
      CrashReporting.recordException(e);
      finish();
      return;
    }
    FAApplication.currentActivityName = getLocalClassName();
    LocalBroadcastManager.getInstance(this).registerReceiver(syncReceiver, new IntentFilter("message"));
    CrashReporting.log(Log.INFO, TAG, "onResume for activity: " + getClass().getSimpleName());
    // Set by onPause, so a return from the background is reported once, then the flag is reset.
    if (transientState.stateSaved) {
      onReturnFromBackground();
    }
    transientState.stateSaved = false;
    closeDrawer();
    // Receivers are registered before the pending intents are broadcast, so the queued events find
    // listeners.
    for (InstanceReceiver registeredReceiver : registeredReceivers) {
      registerInstanceReceiver(registeredReceiver);
    }

    /*
     * Static receivers using FaIntent
     */
    registerEventReceivers();
    for (FAINTENT.FaIntentRegistration<? extends FAINTENT> registration : intentRegistrations) {
      registration.register();
    }
    // Queued intents are broadcast once each, in the order they were queued, after the list is
    // copied and dropped.
    if (pendingIntents != null && !pendingIntents.isEmpty()) {
      List<FAINTENT> copy = new ArrayList<FAINTENT>();
      for (FAINTENT intent : pendingIntents) {
        copy.add(intent);
      }
      pendingIntents.clear();
      pendingIntents = null;
      for (FAINTENT intent : copy) {
        intent.broadcast();
      }
    }
    pendingIntents = null;
    updateTitle();
    updateBanner(FAApplication.getCurrentJob());

    // A rebuild is posted only while the menu is still missing; it returns early if the menu is
    // still null then.
    if (optionsMenu == null) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          rebuildOptionsMenu();
        }
      });
    }
    // Posted so the job state refresh runs after the rest of onResume. Any banner left from before
    // is hidden first.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        hideBanner();
        Job job = FAApplication.getCurrentJob();
        refreshJobState(job);
      }
    });


    /*
     * Connect the location client if play services are available
     */
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(getApplicationContext());
    // 0 is ConnectionResult.SUCCESS. 1, 2 and 3 are SERVICE_MISSING,
    // SERVICE_VERSION_UPDATE_REQUIRED and SERVICE_DISABLED, for which Play services shows its own
    // repair dialog.
    if (result == 0) {
      // Connects only a client that exists and is not connected; playServicesCallback then starts
      // location updates.
      if (FAApplication.googleApiClient != null && !FAApplication.googleApiClient.isConnected()) {
        FAApplication.googleApiClient.registerConnectionCallbacks(playServicesCallback);
        FAApplication.googleApiClient.connect();
      }

    } else if (result == 1 || result == 2 || result == 3) {
      googleAPI.getErrorDialog(this, result, 1).show();
    }

    // The launch flag opens the current job's details once, then is reset so later resumes do not
    // open it again.
    if (getIntent().getBooleanExtra("launchParamCurrentJob", false)) {

      onSelectedJobClick(null);
      getIntent().putExtra("launchParamCurrentJob", false);
    }
  }

  protected void onReturnFromBackground() {
  }

  /**
   * Any local broadcast with action "message" triggers a Populate refresh of the fragments.
   */
  private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      new FAFragment.Populate().broadcast();
    }
  };

  private void registerInstanceReceiver(InstanceReceiver receiver) {
    IntentFilter filter = receiver.getIntentFilter();
    // Receivers without a filter are skipped here and also skipped in onPause, so register and
    // unregister stay matched.
    if (filter == null) {
      return;
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    transientState.saveState(outState);
    if (autoSaveContainer != null) {
      autoSaveContainer.saveState(outState);
    }
    // The flag is written only when true; onCreate reads it with a false default.
    if (clockOutAfterCompleting) {
      activityArgs.putBoolean("clockOutAfterCompleting", true);
    }
    outState.putBundle("ACTIVITY_ARG", activityArgs);
    super.onSaveInstanceState(outState);
  }

  /**
   * Must be called before onCreate restores state for the container to get its saved values back.
   */
  protected <T extends AutoSaveContainer> void setAutoSaveContainer(T container) {
    this.autoSaveContainer = container;
  }

  @Override
  protected void onPause() {
    CrashReporting.log(Log.INFO, TAG, "onPause for activity: " + getClass().getSimpleName());
    // Marks the pause so the next onResume knows the activity was in the background.
    transientState.stateSaved = true;
    // Open editors in fragments are asked to save before the receivers go away.
    new FAFragment.SaveInPlaceEditors().broadcast();

    for (InstanceReceiver receiver : registeredReceivers) {
      IntentFilter filter = receiver.getIntentFilter();
      if (filter == null) {
        continue;
      }
      LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    // Unregisters what onResume registered; the list is rebuilt on the next resume.
    for (FAINTENT.FaIntentRegistration<? extends FAINTENT> registration : intentRegistrations) {
      registration.unregister();
    }
    // The bottom sheet is dismissed so it is not left open while the activity is paused.
    dismissBottomSheet();

    try {
      super.onPause();
    } catch (NullPointerException e) {
      //ignore, pointless.
    }
    LocalBroadcastManager.getInstance(this).unregisterReceiver(syncReceiver);

  }

  @Override
  protected void onDestroy() {
    // Commits after the state has been saved can throw, so a failure to remove the bottom sheet
    // fragment is ignored.
    Fragment bottomSheetFragment = getSupportFragmentManager().findFragmentByTag("bottom sheet");
    if (bottomSheetFragment != null) {
      try {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.remove(bottomSheetFragment);
        transaction.commit();
      } catch (Exception e) {
        // ignored
      }
    }
    super.onDestroy();
  }

  public void onFragmentAttached(Fragment fragment) {
    /*
     * Override if you need.
     */
  }

  /**
   * Called before a fragment hands over a new cell list. Override if you need.
   */
  public void resetContent() {
  }

  /**
   * Whether this activity shows as a popup window (see {@link #configureDialogWindow()}).
   */
  public boolean isPopup() {
    return dialogMode;
  }

  /**
   * Registers an object as a target of the given intent type; the types with targets decide which menu items show.
   */
  public void addReceiverTarget(Class<? extends FAINTENT> intent, Object activity) {
    // A target is added once per type; the menu reflects the change on the next
    // rebuildOptionsMenu.
    List<Object> activities = receiversByType.get(intent);
    if (activities == null) {
      activities = new ArrayList<Object>();
      receiversByType.put(intent, activities);
    }
    if (!activities.contains(activity)) {
      activities.add(activity);
    }
  }

  /**
   * Removes an object registered by {@link #addReceiverTarget(Class, Object)}.
   */
  public void removeReceiverTarget(Class<? extends FAINTENT> intent, Object activity) {

    // Once a type has no targets left, its key is removed, so its menu item stops being a
    // candidate.
    List<Object> activities = receiversByType.get(intent);
    if (activities == null) {
      return;
    }
    if (!activities.contains(activity)) {
      return;
    }
    activities.remove(activity);
    if (activities.size() == 0) {
      receiversByType.remove(intent);
    }
  }


  public void onAssetsClick(View view) {
    AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ASSETS);
    // Opens the asset list. Like the other drawer handlers, it finishes this activity unless it is
    // the jobs list, which these handlers never finish.
    startActivity(IntentGeneratorKt.assetListIntent(getApplicationContext(), null, null, true));
    finishIfNotJobsList();
  }

  public void onClockedTimesClick(View view) {
    startActivity(new Intent(getApplicationContext(), ClockedTimeListActivity.class));
    finishIfNotJobsList();
  }

  public void showClockedTimes() {
    onClockedTimesClick(null);
  }

  /**
   * Closes the drawer when already on the jobs list
   */
  public void onJobsClick(View view) {
    // From the jobs list this only closes the drawer. Elsewhere it finishes this activity rather
    // than starting a new jobs list.
    if (this instanceof JobsListOnlyActivity) {
      closeDrawerAsync();
    } else {
      AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_JOBS);
      finishIfNotJobsList();
    }
  }

  /**
   * Forward to the Customer list activity.
   */
  public void onCustomersClick(View view) {
    if (this instanceof CustomersListOnlyActivity) {
      closeDrawerAsync();
    } else {
      AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_CUSTOMERS);
      startActivity(IntentGeneratorKt.customerListIntent(getApplicationContext(), null, true));
      finishIfNotJobsList();
    }
  }

  /**
   * Activities can override this to act differently according to your needs
   */
  public void onTasksClick(View view) {
    if (this instanceof TasksListOnlyActivity) {
      closeDrawerAsync();
    } else {
      AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_TASKS);
      startActivity(IntentGeneratorKt.taskListIntent(getApplicationContext(), null, true));

      finishIfNotJobsList();
    }
  }

  /**
   * Activities can override this to act differently according to your needs
   */
  public void onItemsClick(View view) {
    if (this instanceof ItemsListOnlyActivity) {
      closeDrawerAsync();
    } else {
      AnalyticSingleton.INSTANCE.logEvent(Actions.SECTION_ITEMS);
      startActivity(IntentGeneratorKt.itemListIntent(getApplicationContext(), true));
      finishIfNotJobsList();
    }
  }

  protected void finishIfNotJobsList() {
    if (!(this instanceof JobsListOnlyActivity)) {
      finish();
    }
  }

  public void onMenuBackClick(View view) {
    handleBackNavigation();
  }

  public void onBottomActionClicked(View view) {
    // Only the banner's dismiss button reacts; it broadcasts BottomActionClicked and slides the
    // banner out.
    if (view.getId() == R.id.banner_dismiss_button) {
      FAINTENT.sendBroadcast(new BottomActionClicked());
      hideBannerAsync();
    }
  }

  public void onMessagesClick(View view) {
    Job currentJob = FAApplication.getCurrentJob();
    // The current job's uuid, title and scheduled time are handed to the messaging bridge. Without
    // a current job, any stale values are removed.
    if (currentJob != null) {
      MessagingBridge.putValue(this, "FAJobUuid", currentJob.getUuid());
      MessagingBridge.putValue(this, "FAJobTitle", currentJob.getTitle());
      MessagingBridge.putValue(this, "FAJobDateStr", "" + currentJob.getEffectiveScheduledTime());
    } else {
      MessagingBridge.removeValue(this, "FAJobUuid");
      MessagingBridge.removeValue(this, "FAJobTitle");
      MessagingBridge.removeValue(this, "FAJobDateStr");
    }
    MessagingBridge.openMessages(this, Mitel.getInstance(this));
  }

  public void onMsnSettingsClick(View view) {
    // Messaging settings open only while connected; otherwise the click does nothing.
    if (Mitel.getInstance(this).isConnected()) {
      MessagingBridge.openSection(this, Mitel.getInstance(this), "sectionSettings");
    }
  }

  public void onProntoFormsClick(View view) {
    try {
      // If no app handles the custom scheme, the exception opens the store page for the forms
      // package instead.
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("faprontoforms://x-callback-url/open?")));
    } catch (Exception e) {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/apps/details?id=com.ixsatra.forms")));
    }
  }

  public void onSettingsClick(View view) {
    // Started for REQUEST_WEB_FINISH, so a sign-out in settings can send the user to the auth
    // screen.
    startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), REQUEST_WEB_FINISH);
    closeDrawerAsync();
  }

  /**
   * Starts travel to the job, asking which crew members travel or to clock in first when required.
   */
  public void promptTravelStart(Job selectedJob) {
    try {
      List<CrewMember> list = selectedJob.getActiveCrew();

      // The solo path covers one active crew member, or a job with no crew state control that is
      // not a team job; crew jobs choose the travellers on the crew screen.
      if (list.size() == 1 || (!FAWorkflowPermissions.isCrewStateControlEnabled(selectedJob) && !selectedJob.isTeamJob())) {
        if (list.get(0).isStarted()) {
          //pause the current work before travelling
          String crewMemberId = settings.getUserUuidOrMobile();
          DateTime dt = DateUtils.today();
          // Work is paused in memory before travel; it is saved only by the save inside
          // startTravel.
          selectedJob.pauseWithReason(crewMemberId, getResources().getString(R.string.pause_reason_default), dt);
        }
        // With CICO on and the user clocked out, the clock-in prompt runs first and the popup
        // result starts travel.
        if (settings.isCicoEnabled() && !dataStores.timeEntryStore.isClockedIn()) {
          new Popup(R.array.prompt_clock_in_travel, android.R.drawable.ic_dialog_info).showPopup(this, POP_PROMPT_TRAVEL_START);
          return;
        } else {
          startTravel(selectedJob);
        }
      } else {
        if (settings.isCicoEnabled() && !dataStores.timeEntryStore.isClockedIn()) {
          new Popup(R.array.prompt_clock_in_crew_travel, android.R.drawable.ic_dialog_info).showPopup(this, POP_PROMPT_CREW_TRAVEL_START);
          return;
        } else {
          startCrewMembersActivity(new CrewMembersFragment.CrewTravelStart(selectedJob));
        }
      }
    } catch (Exceptions.CrewMemberCantStartTravellingException e) {
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
    } catch (Exceptions.JobCantBePausedException e) {
      e.printStackTrace();
    }
  }

  /**
   * Starts work on the job, asking which crew members start or to clock in first when required.
   */
  public void promptJobStart(Job selectedJob) {
    // A dirty job with crew state control must sync before it can start.
    if (selectedJob.isDirty() && FAWorkflowPermissions.isCrewStateControlEnabled(selectedJob)) {
      new Popup(R.array.sync_pending).startPopup(this);
      return;
    }

    if (selectedJob.isCompleted() || selectedJob.isCancelled()) {
      Toast.makeText(this, R.string.job_cannot_start, Toast.LENGTH_SHORT).show();
      return;
    }

    try {
      // Solo jobs start directly, or after the clock-in prompt; crew jobs go through the crew
      // start screen, or its clock-in prompt.
      if (selectedJob.getActiveCrew().size() == 1 || (!FAWorkflowPermissions.isCrewStateControlEnabled(selectedJob) && !selectedJob.isTeamJob())) {
        //single members do not need to select who's clocking in
        if (settings.isCicoEnabled() && !dataStores.timeEntryStore.isClockedIn()) {
          new Popup(R.array.prompt_clock_in_start, android.R.drawable.ic_dialog_info).showPopup(this, POP_PROMPT_START);
        } else {
          clockIn(selectedJob);
        }
      } else {
        if (settings.isCicoEnabled() && !dataStores.timeEntryStore.isClockedIn()) {
          new Popup(R.array.prompt_clock_in_crew_start, android.R.drawable.ic_dialog_info).showPopup(this, POP_PROMPT_CREW_START);
        } else {
          startCrewMembersActivity(new CrewMembersFragment.CrewStart(selectedJob));
        }
      }
    } catch (Exceptions.JobCantBeStartedException e) {
      e.printStackTrace();
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.job_cannot_start, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      e.printStackTrace();
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
    }
  }

  private void startCrewMembersActivity(FAINTENT intent) {
    // The FAINTENT is retargeted to CrewMembersActivity and started without expecting a result.
    intent.setClass(getApplicationContext(), CrewMembersActivity.class);
    startActivity(intent);
  }

  private void startCrewMembersActivityForResult(FAINTENT intent, int request) {
    intent.setClass(getApplicationContext(), CrewMembersActivity.class);
    startActivityForResult(intent, request);
  }

  /**
   * Starts travel for the first crew member of the job.
   */
  private void startTravel(Job selectedJob) throws Exceptions.CrewMemberCantStartTravellingException {
    List list = selectedJob.getActiveCrew();
    // Travel begins for the first active crew member, who need not be the user.
    selectedJob.beginTravel(((CrewMember) list.get(0)).getUserId());
    dataStores.jobStore.save(selectedJob);
    new JobUpdated(selectedJob).broadcast();
    requestSyncWithMode(this, 3);
  }

  public void assignCrewMembers(final Job job, final ArrayList<CrewMember> crewList) {
    // restore=false: no confirmation popup, and a failed minimum leads to clock-out rather than
    // removal.
    handleCrewAssignment(job, crewList, false);
  }

  public void assignCrewMembersWithPrompt(final Job job, final ArrayList<CrewMember> crewList) {
    // restore=true asks for confirmation first, and a failed minimum removes the crew instead of
    // clocking it out.
    handleCrewAssignment(job, crewList, true);
  }

  /**
   * Pauses the job for the user, or for every crew member that can pause on crew jobs.
   */
  private void pauseJob(Job job, String reason) {
    try {
      String crewMemberId = settings.getUserUuidOrMobile();
      DateTime dt = DateUtils.today();
      // Without crew state control on a non-team job, only the user pauses; otherwise each active
      // member that can pause does.
      if (!FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isTeamJob()) {
        job.pauseWithReason(crewMemberId, reason, dt);
      } else {
        for (CrewMember cm : job.getActiveCrew()) {
          if (cm.canPause() == true) {
            job.pauseWithReason(cm.getUserId(), reason, dt);
            cm.getUserId().equals(crewMemberId);
          }
        }
      }
      // Saved and synced once after all pauses. A pause failure skips the save and shows a toast.
      dataStores.jobStore.save(job);
      new JobUpdated(job).broadcast();
      requestSyncWithMode(this, 3);
    } catch (Exceptions.JobCantBePausedException e) {
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.job_cannot_pause, Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.job_cannot_travel, Toast.LENGTH_SHORT).show();
    }
  }

  public void endTravel(Job selectedJob) {
    try {
      List<CrewMember> list = selectedJob.getActiveCrew();
      if (list.size() == 1 || (!FAWorkflowPermissions.isCrewStateControlEnabled(selectedJob) && !selectedJob.isTeamJob())) {
        selectedJob.endTravel(list.get(0).getUserId());
        dataStores.jobStore.save(selectedJob);
        new JobUpdated(selectedJob).broadcast();
        requestSyncWithMode(this, 3);
        // After ending their own travel with CICO on and nothing left active or travelling, the
        // user is asked whether to stay clocked in.
        if (settings.getUserUuidOrMobile().equals(list.get(0).getUserId())
            && settings.isCicoEnabled()
            && dataStores.timeEntryStore.isClockedIn()
            && dataStores.timeSlotStore.getStateTwoCount() + dataStores.timeSlotStore.getSubstate16Count() == 0) {
          new Popup(R.array.confirm_self_only, android.R.drawable.ic_dialog_info).showPopup(this, POP_CONFIRMATION_DESIRED_SELF);
        }
      } else {
        startCrewMembersActivity(new CrewMembersFragment.CrewTravelEnd(selectedJob));
      }
    } catch (Exceptions.CrewMemberCantEndTravellingException e) {
      CrashReporting.logException(e);
      Toast.makeText(this, R.string.crew_no_members, Toast.LENGTH_SHORT).show();
    }
  }

  public void completeCrewForJob(Job job) {
    // Completion goes ahead only when the user may complete the job and it has no accomplished
    // warnings; otherwise the checks below explain why not.
    if (job.canBeCompleted(settings.getUserUuidOrMobile()) && job.getActiveAccomplished().size() <= 0) {
      ArrayList<CrewMember> crewList = getCrewList(job);
      if (crewList != null) {
        // Without crew state control on a non-team job, the list is cut down to the user's own
        // crew entry.
        if (!FAWorkflowPermissions.isCrewStateControlEnabled(job) && !job.isTeamJob()) {
          crewList.clear();
          crewList.add(job.getCrewMap().get(settings.getUserUuidOrMobile()));
        }

        // One member is assigned directly. Several open the crew screen, whose result returns as
        // REQUEST_CREW_MEMBER_ASSIGNMENT.
        if (crewList.size() == 1) {
          assignCrewMembers(job, crewList);
        } else {
          startCrewMembersActivityForResult(new CrewMembersFragment.CrewComplete(job), REQUEST_CREW_MEMBER_ASSIGNMENT);
        }
      }
      return;
    }
    if (job.isDirty() && FAWorkflowPermissions.isCrewStateControlEnabled(job)) {
      new Popup(R.array.sync_pending).startPopup(this);
    } else if (job.getActiveAccomplished().size() > 0) {
      new Popup(R.array.job_has_warnings).startPopup(this);
    } else {
      Toast.makeText(this, R.string.job_cannot_complete, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Handle complete assignation. Unassigns crew members that are not in the new crew list and have not worked or travelled,
   * then completes, removes or prompts for the remaining crew.
   */
  private void handleCrewAssignment(Job job, ArrayList<CrewMember> assignableCrew, boolean restore) {
    if (assignableCrew == null) {
      return;
    }

    final ArrayList<CrewMember> crew = getCrewList(job);
    if (crew == null) {
      return;
    }

    List assignedIds = new ArrayList();
    for (CrewMember newlyAssigned : assignableCrew) {
      assignedIds.add(newlyAssigned.getUserId());
    }

    int unassignableCrew = 0;

    // Members missing from the new list are deselected unless they have worked or travelled; those
    // are counted as unassignable.
    for (CrewMember member : crew) {
      String uuid = member.getUserId();
      if (assignedIds.indexOf(uuid) == -1) {
        if (member.hasWorked() || member.hasTravelled()) {
          //someone has already travelled or worked, can't remove existing people.
          unassignableCrew++;
          continue;
        }
        member.deselect();
      }
    }


    int totalAssigned = assignableCrew.size();
    int totalAlreadyAssigned = crew.size();
    int totalWorkers = job.getFinishedCrewCount();

    // Example: active A, B and C, assigned [A], B worked, no one finished: 1 + 1 = 2 is not equal
    // to 3 - 0, so the minimum fails. With one finished member it would hold, because 2 = 3 - 1.
    boolean isMinimumSatisfied = unassignableCrew + totalAssigned == totalAlreadyAssigned - totalWorkers;
    if (isMinimumSatisfied) {
      // When the minimum holds: restore asks for confirmation, a team job goes to signer
      // selection, and other jobs clock out directly.
      if (restore) {
        new Popup(R.array.confirm_complete_job).showPopup(this, POP_COMPLETE_JOB_CONFIRMATION);
      } else {
        if (job.isTeamJob()) {
          showCrewSelectionPopup(job, assignableCrew, restore);
        } else {
          clockOutCrew(job, assignableCrew);
        }
      }
    } else if (restore) {
      // When it fails, restore removes the crew and syncs; otherwise the assigned members are
      // clocked out.
      removeCrewAndSync(job, assignableCrew);
    } else {
      clockOutCrew(job, assignableCrew);
    }
  }

  /**
   * Shows the popup that leads to signing or completing for the given crew.
   */
  private void showCrewSelectionPopup(Job job, ArrayList<CrewMember> assignableCrew, boolean restore) {
    if (job.getActiveAccomplished().size() > 0) {
      new Popup(R.array.job_has_warnings).startPopup(this);
      return;
    }
    // The job is kept so clockOutCrew can still find it when a later result passes a null job.
    if (clockOutAfterCompleting) {
      pendingJob = job;
    }
    if (!job.hasSignature()) {
      // An unsigned job asks who signs; a job that another active crew member has saved gets the
      // saved variant. Either answer returns as POP_CHOOSE_CREW_MEMBERS.
      int type = job.hasOtherActiveCrew() ? R.array.choose_signer_saved : R.array.choose_signer;
      new Popup(type).putParcelableArrayListExtra("crew_members", assignableCrew)
          .putExtra("remove", restore)
          .putExtra("job_uuid", Job.uuidOf(job)).showPopup(this, POP_CHOOSE_CREW_MEMBERS);
    } else {
      // A signed job skips signing and asks only for the crew; the answer returns as
      // POP_INVOICE_EXPORT_VERIFICATION.
      new Popup(R.array.choose_crew_members).putParcelableArrayListExtra("crew_members", assignableCrew)
          .putExtra("remove", restore)
          .putExtra("job_uuid", Job.uuidOf(job)).showPopup(this, POP_INVOICE_EXPORT_VERIFICATION);
    }
  }

  public void startSignature(Job job, List<CrewMember> completingCrew, boolean remove) {
    Intent activityIntent = new Intent(this, SignatureNewActivity.class);
    activityIntent.putExtra("job_uuid", Job.uuidOf(job));
    activityIntent.putExtra("is_presignature", false);
    activityIntent.putParcelableArrayListExtra("crew_members", new ArrayList<CrewMember>(completingCrew));

    // The request code records the mode: REQUEST_SIGNATURE removes the crew afterwards,
    // REQUEST_JOB_COMPLETION clocks it out.
    startActivityForResult(activityIntent, remove ? REQUEST_SIGNATURE : REQUEST_JOB_COMPLETION);
  }

  private void completeJobForCrew(Job job, List<CrewMember> completingCrew, boolean remove) {
    if (remove) {
      removeCrewAndSync(job, completingCrew);
    } else {
      clockOutCrew(job, completingCrew);
    }
  }

  protected void removeCrewAndSync(Job job, List<CrewMember> completingCrew) {
    removeCrewMembers(job, completingCrew, false);
    requestSyncWithMode(this, 3);
  }

  public void removeCrewMembers(Job job, List<CrewMember> completingCrew, boolean silent) {
    for (CrewMember cm : completingCrew) {
      String uuid = cm.getUserId();
      // Only members still assigned are removed. Any failure stops before the save; a
      // remove-blocked failure also explains that the job is open elsewhere.
      if (job.isCrewMemberAssigned(uuid)) {
        try {
          job.removeCrewMember(uuid);
          job.removeCrewMember(uuid);
        } catch (Exceptions.CrewMemberCantBeRemovedException e) {
          CrashReporting.logException(e);
          new Popup(R.array.job_open_elsewhere).startPopup(this);
          return;
        } catch (Exception e) {
          CrashReporting.logException(e);
          return;
        }
      }
    }
    dataStores.jobStore.save(job);
    // silent skips JobUpdated and Populate; the job is saved either way.
    if (!silent) {
      new JobUpdated(job).broadcast();
      new FAFragment.Populate().broadcast();
    }
  }

  /**
   * Opens the details of the current job if the user may view it.
   */
  public void onSelectedJobClick(View view) {
    final Job job = FAApplication.getCurrentJob();
    if (job != null) {
      TimeSlot slot = FAApplication.getCurrentSlot();

      // The job type's VIEW permission decides. Both pane modes launch the details in
      // JobsActivity; without permission a popup lists the required permissions.
      boolean canView = Entities.getInstance().hasPermission(job.getTypeName(), Entities.Permissions.VIEW, true);
      if (canView) {
        FAINTENT intent = new JobActivity.JobDetailsView(job, slot);

        if (isUseTwoPane()) {
          intent.launch(this, JobsActivity.class);
        } else {
          intent.launch(this, JobsActivity.class);
        }
      } else {
        new Popup(R.array.required_permissions).startPopup(this);
      }
    }
  }


  private void dismissBottomSheet() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // Dismisses only a sheet that is still attached under its tag.
    if (bottomSheet != null && fragmentManager.findFragmentByTag("bottom sheet") != null) {
      bottomSheet.dismiss();
    }
  }

  protected void addPendingIntent(FAINTENT intent) {
    // The list is created on demand and broadcast on the next onResume.
    if (pendingIntents == null) {
      pendingIntents = new ArrayList<FAINTENT>();
    }
    pendingIntents.add(intent);
  }

  /**
   * Saves the open editors of the primary and secondary fragments.
   */
  protected void refreshFragmentsAfterSync() {
    FragmentManager fragMan = getSupportFragmentManager();
    // Both the left and right containers are checked; only FAFragment instances have editors to
    // save.
    Fragment fragment = fragMan.findFragmentById(R.id.fragment_container_left);
    if ((fragment != null) && (fragment instanceof FAFragment)) {
      ((FAFragment) fragment).saveEditors();
    }
    fragment = fragMan.findFragmentById(R.id.fragment_container_right);
    if ((fragment != null) && (fragment instanceof FAFragment)) {
      ((FAFragment) fragment).saveEditors();
    }
  }

  public void startSyncService(Intent intent, Activity activity) {
    activity.getApplicationContext().startService(intent);
  }

  public void markSyncSuccess() {
    // The success time is stored in seconds, then SYNC_SUCCESS is posted on the default EventBus.
    settings.setLastSyncSuccessfulTime(System.currentTimeMillis() / 1000);
    SyncService.SyncMessage syncMessage = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.SYNC_SUCCESS);
    EventBus.getDefault().post(syncMessage);
  }

  /**
   * Clocks out directly when possible, otherwise asks to end travel or pause the open jobs first.
   */
  public void requestClockOut() {
    boolean travelling = dataStores.timeSlotStore.hasSubstate16();
    boolean active = dataStores.timeSlotStore.hasStateTwo();
    int openSlots = dataStores.timeSlotStore.getSubstate16Count() + dataStores.timeSlotStore.getStateTwoCount();
    // More than one open slot cannot be handled here: an info popup is shown with code 0, which
    // onActivityResult passes to super.
    if (openSlots > 1) {
      new Popup(R.array.open_time_slots, android.R.drawable.ic_dialog_info).showPopup(this, 0);
    } else if (travelling) {
      Job job = FAKotlinUtilsKt.findFirstJobWithStateSixteen();
      // A single travelling solo job the user can clock out from is clocked out directly;
      // otherwise the user confirms ending travel (POP_CONFIRM_CLOCKOUT).
      if (job != null && !job.isTeamJob() && job.getCrewMember(settings.getUserUuidOrMobile()).canClockOutFrom(job)) {
        clockOutAndSync();
      } else {
        new Popup(R.array.confirm_clock_out, android.R.drawable.ic_dialog_info).showPopup(this, POP_CONFIRM_CLOCKOUT);
      }
    } else if (active) {
      Job job = FAKotlinUtilsKt.findFirstJobWithStateTwo();
      // A single active solo job is handled the same way; otherwise the user confirms pausing all
      // jobs, or completing one, through POP_PAUSE_ALL_JOBS_CONFIRMATION.
      if (job != null && !job.isTeamJob() && job.getCrewMember(settings.getUserUuidOrMobile()).canClockOutFrom(job)) {
        clockOutAndSync();
      } else {
        new Popup(R.array.confirm_pause_all_jobs, android.R.drawable.ic_dialog_info).showPopup(this, POP_PAUSE_ALL_JOBS_CONFIRMATION);
      }
    } else {
      // With nothing open, the clock-out is recorded at once.
      clockOutAndSync();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on each start, but only when StartupCheck reports it is needed.
    if (StartupCheck.isNeeded(this)) {
      StartupCheck.run(this);
    }
  }

  @Override
  protected void onStop() {
    try {
      super.onStop();
    } catch (NullPointerException e) {
      // do nothing, we don't care
    }
  }

  /**
   * Records a clock-out and reports a successful sync.
   */
  protected void clockOutAndSync() {
    // Records the clock-out and posts SYNC_SUCCESS on the EventBus; no sync service is started.
    dataStores.timeEntryStore.clockIn("clockout");
    SyncService.SyncMessage syncMessage = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.SYNC_SUCCESS);
    EventBus.getDefault().post(syncMessage);
  }

  public boolean startSyncFromFragment(Fragment fragment, Intent intent, int requestCode) {
    // Fragment requests always ask for a result, delivered to the fragment under the given request
    // code.
    return startSyncIfNeeded(fragment.getActivity(), fragment, intent, true, requestCode);
  }

  /**
   * Refreshes the fragments and starts the sync service.
   */
  public void requestSync(Activity activity) {
    // Fragments are told to refresh before the sync service is started through the application
    // context.
    new FAFragment.Populate().broadcast();
    Intent intent = new Intent(activity.getApplicationContext(), SyncService.class);
    intent.setAction("com.ixsatra.app.ACTION_SYNC");
    activity.getApplicationContext().startService(intent);
  }

  /**
   * Similar to {@link #requestSync(Activity)} but sets the notification mode
   *
   * @param activity         the activity starting the sync
   * @param notificationMode passed to the sync service
   */
  public void requestSyncWithMode(Activity activity, int notificationMode) {
    new FAFragment.Populate().broadcast();
    Intent intent = new Intent(activity.getApplicationContext(), SyncService.class);
    intent.setAction("com.ixsatra.app.ACTION_SYNC");
    // The only difference from requestSync is the notification mode extra.
    intent.putExtra("extra_notification_mode", notificationMode);
    activity.getApplicationContext().startService(intent);
  }

  /**
   * Shows the sync dialog (or the initial sync screen) when a sync can run; otherwise only refreshes the fragments.
   */
  private static boolean startSyncIfNeeded(final Activity activity, final Fragment fragment, Intent extraIntent, boolean callbackRequired, int callbackId) {
    // A sync dialog opens only when sync is enabled, the network is connected and the caller is
    // not itself the SyncDialog; otherwise FAActivity callers only get a Populate refresh.
    if (FAApplication.isSyncEnabled() && SystemUtils.isNetworkConnected() && !(activity instanceof SyncDialog)) {
      if (extraIntent == null) {
        extraIntent = new Intent(activity.getApplicationContext(), SyncService.class);
        extraIntent.setAction("com.ixsatra.app.ACTION_SYNC");
      }
      Bundle bundle = new Bundle();
      // The service intent travels as "syncIntent" inside the "sync_bundle" extra. The first sync
      // uses InitialSyncActivity; later syncs use SyncDialog.
      bundle.putParcelable("syncIntent", extraIntent);

      Intent intent = null;
      if (FAApplication.getSettings().isFirstSync()) {
        intent = new Intent(activity, InitialSyncActivity.class);
      } else {
        intent = new Intent(activity, SyncDialog.class);
      }
      intent.putExtra("sync_bundle", bundle);
      if (!callbackRequired) {
        if (fragment != null) {
          fragment.startActivity(intent);
        } else {
          activity.startActivity(intent);
        }
      } else {
        // A fragment starts the activity itself, so the result returns to that fragment rather
        // than to the host activity.
        if (fragment != null) {
          fragment.startActivityForResult(intent, callbackId);
        } else {
          activity.startActivityForResult(intent, callbackId);
        }
      }
      return true;
    } else {
      if (activity instanceof FAActivity) {
        new FAFragment.Populate().broadcast();
      }
      return false;
    }
  }

  public boolean hasSecondaryPanel() {
    return findViewById(R.id.secondary_panel) != null;
  }

  /**
   * Registers a receiver for the given intent type while the activity is resumed.
   */
  public <T extends FAINTENT> void registerReceiver(Class<T> intentClass, FAReceiver<T> receiver) {
    // Only recorded here; registration happens in onResume. registerEventReceivers clears this
    // list first, so registrations made outside it are dropped on the next resume.
    intentRegistrations.add(new FAINTENT.FaIntentRegistration<T>(intentClass, receiver));
  }

  /**
   * Registers a receiver for a menu item's intent and makes the item eligible for the options menu.
   */
  public <T extends FAINTENT> void registerMenuReceiver(FAMenuItem item, FAReceiver<T> receiver) {
    // Adding this activity as a target makes the item a menu candidate. The unchecked cast depends
    // on intentClass matching T.
    addReceiverTarget(item.intentClass, this);
    registerReceiver((Class<T>) item.intentClass, receiver);
  }

  /**
   * Closes the drawer immediately.
   */
  protected void closeDrawer() {
    if (drawerLayout == null) {
      return;
    }
    // Closes without going through runOnUiThread; onResume calls it to start each visit with the
    // drawer shut.
    drawerLayout.closeDrawer(Gravity.LEFT);
  }

  /**
   * Collapses the search field if any.
   */
  protected void collapseSearch() {
    Menu menu = optionsMenu;
    if (menu == null) {
      return;
    }
    // Uses the same index lookup as searchWithDelay and collapses only an expanded view.
    MenuItem searchItem = menu.getItem(FAMenuItem.SEARCH.getOrder());
    if (MenuItemCompat.isActionViewExpanded(searchItem)) {
      MenuItemCompat.collapseActionView(searchItem);
    }
  }

  /**
   * Updates the options menu in order to reflect data changes
   */
  public void rebuildMenuItems() {
    rebuildOptionsMenu();
  }

  public void openBottomSheet() {
    showBottomSheetFragment();
  }

  private void showBottomSheetFragment() {
    final FragmentManager fragmentManager = getSupportFragmentManager();
    // The tag check prevents a second sheet. executePendingTransactions makes the new fragment
    // findable by tag at once, so a quick second call sees it.
    if (fragmentManager.findFragmentByTag("bottom sheet") == null) { //bottom sheet not opened yet
      if (bottomSheet == null) {
        bottomSheet = new ModalBottomSheet();
      }
      if (bottomSheet != null) {
        bottomSheet.show(fragmentManager, "bottom sheet");
        fragmentManager.executePendingTransactions();
      }
    }
  }

}
