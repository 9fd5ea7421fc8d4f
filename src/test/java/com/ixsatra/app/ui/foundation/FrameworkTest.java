/*
 * Robolectric tests of the shared screen bases: layouts, both navigation drawers, links to
 * companion apps, delayed and barcode search, row reuse and menu actions. seed() stores two
 * customers before each test, Acme and Zenith, so a search for Zenith is one cell short of the
 * full list. Most tests open a screen with Screens.open, act on it and check the next activity or
 * service it started. Search tests read counts through cells(), which waits for the list's
 * background generator and then idles the main looper. install() and viewing() register other
 * packages with the package manager so that intents aimed at them resolve.
 */
package com.ixsatra.app.ui.foundation;

import static com.ixsatra.app.Screens.idle;
import static com.ixsatra.app.Screens.open;
import static com.ixsatra.app.Screens.until;
import static com.ixsatra.app.intents.IntentGeneratorKt.customerOverviewIntent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.FAConstants;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.assets.AssetListActivity;
import com.ixsatra.app.clockedTimes.ClockedTimeListActivity;
import com.ixsatra.app.customers.CustomerListActivity;
import com.ixsatra.app.customers.CustomerOverviewActivity;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.items.ItemListActivity;
import com.ixsatra.app.tasks.TaskListActivity;
import com.ixsatra.app.timesheets.TimeSheetsActivity;
import com.ixsatra.app.ui.CustomersActivity;
import com.ixsatra.app.ui.CustomerNewActivity;
import com.ixsatra.app.ui.CustomersListOnlyActivity;
import com.ixsatra.app.ui.SettingsActivity;

import me.dm7.barcodescanner.zxing.sample.ScannerActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** Screens on each base open with their layouts, the drawer, search and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {
    private Application app;
    /**
     * Acme's uuid, used to open its overview screen and to own the location in the messages test.
     */
    private String acme;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        FaDataStores stores = FaDataStores.getInstance();
        // Only Acme matches none of the "Zen" queries, so each search below leaves one cell fewer
        // than the full list.
        acme = stores.customerStore.createCustomer("Acme", "info@acme.test", "", "", "", false, false, new JSONArray()).getUuid();
        stores.customerStore.createCustomer("Zenith", "", "", "", "", false, false, new JSONArray());
    }

    @Test
    public void aScreenOnEachBaseOpensWithItsLayout() {
        // BaseActivity (drawer and toolbar of base_activity), FAActivity (dual pane), FABaseActivity
        Activity list = open(new Intent(app, CustomerListActivity.class), CustomerListActivity.class);
        // The drawer and toolbar come from the base layout, so finding them shows the base
        // inflated it.
        assertNotNull(list.findViewById(R.id.nav_view));
        assertNotNull(list.findViewById(R.id.toolbar));
        Activity panes = open(new Intent(app, CustomersActivity.class), CustomersActivity.class);
        // The dual-pane screen is checked only for its content root.
        assertNotNull(panes.findViewById(android.R.id.content));
        Activity clocked = open(new Intent(app, ClockedTimeListActivity.class), ClockedTimeListActivity.class);
        assertNotNull(clocked.findViewById(R.id.nav_view));
    }

    @Test
    public void theDrawerReachesEachSection() {
        // The clocked-times and timesheet entries show only where the business has them on
        FAApplication.getSettings().setCicoEnabled(true);
        FAApplication.getSettings().setTimesheetsOnMobile(true);
        int[] items = {R.id.nav_assets, R.id.nav_customers, R.id.nav_items, R.id.nav_tasks,
                R.id.nav_timesheet, R.id.nav_time_list, R.id.nav_settings};
        Class<?>[] screens = {AssetListActivity.class, CustomerListActivity.class, ItemListActivity.class,
                TaskListActivity.class, TimeSheetsActivity.class, ClockedTimeListActivity.class, SettingsActivity.class};
        // Each item gets a fresh list screen and a fresh overview screen, so the drawer is checked
        // on both bases, and items[i] must line up with screens[i].
        for (int i = 0; i < items.length; i++) {
            CustomerListActivity list = open(new Intent(app, CustomerListActivity.class), CustomerListActivity.class);
            list.onNavigationItemSelected(new RoboMenuItem(items[i]));
            // The started intent's component names the screen the item opened.
            assertEquals(screens[i].getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

            CustomerOverviewActivity old = open(customerOverviewIntent(app, acme), CustomerOverviewActivity.class);
            old.onNavigationItemSelected(new RoboMenuItem(items[i]));
            assertEquals(screens[i].getName(), shadowOf(old).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The framework's own drawer (FAActivity screens): each entry names its handler in the layout. */
    @Test
    public void theFrameworkDrawerReachesEachSection() {
        // The auth token and user name are set directly, with no sign-in against a server.
        FAApplication.getSettings().setAuthToken("token");
        FAApplication.getSettings().setUserName("crew");
        // This drawer is checked without a timesheet entry, so it has six entries against seven in
        // the test above.
        int[] entries = {R.string.nav_assets, R.string.nav_customers, R.string.nav_items, R.string.nav_tasks,
                R.string.nav_time_list, R.string.nav_settings};
        Class<?>[] screens = {AssetListActivity.class, CustomerListActivity.class, ItemListActivity.class,
                TaskListActivity.class, ClockedTimeListActivity.class, SettingsActivity.class};
        for (int i = 0; i < entries.length; i++) {
            CustomersActivity panes = open(new Intent(app, CustomersActivity.class), CustomersActivity.class);
            ((DrawerLayout) panes.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
            // The drawer opens without animation and the looper is idled, so its entries are laid
            // out and can be found by text.
            idle();
            ArrayList<View> found = new ArrayList<>();
            // Entries are matched by their label string, and the first view carrying that text is
            // clicked.
            panes.getWindow().getDecorView().findViewsWithText(found, app.getString(entries[i]), View.FIND_VIEWS_WITH_TEXT);
            found.get(0).performClick();
            assertEquals(screens[i].getName(), shadowOf(panes).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** An app of another package, installed on the device, taking the intents of the filter. */
    private void install(String packageName, IntentFilter filter) {
        // The activity's class is the package name plus ".Main"; only the package matters to these
        // tests.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        // The filter decides which intents the added activity answers.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private static IntentFilter viewing(String scheme) {
        // Implicit intents passed to startActivity carry the default category, so the filter needs
        // it in order to match them.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    /** The forms entry offers the forms app's store page until the app is installed, then opens the app. */
    @Test
    public void theFormsEntryOpensTheFormsAppOrOffersToInstallIt() throws Exception {
        FAApplication.getSettings().setProntoFormsEnabled(true);
        shadowOf(app).checkActivities(true); // as on a device, an intent that no app takes is refused
        // A browser that takes https links lets the store-page intent resolve while
        // checkActivities is on.
        install("com.android.browser", viewing("https"));
        CustomerListActivity list = open(new Intent(app, CustomerListActivity.class), CustomerListActivity.class);
        MenuItem forms = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_forms);
        // Without the forms app, the entry's title offers to install it.
        assertEquals(app.getString(R.string.nav_menu_install_forms), forms.getTitle().toString());
        list.onNavigationItemSelected(forms);
        // The store-page URL ends with the forms package name.
        assertEquals("https://play.google.com/store/apps/details?id=" + FAConstants.formsPackage, shadowOf(list).getNextStartedActivity().getDataString());

        install(FAConstants.formsPackage, viewing("faprontoforms"));
        // A new list is opened after installing, and its entry now reads as opening the app.
        list = open(new Intent(app, CustomerListActivity.class), CustomerListActivity.class);
        forms = ((NavigationView) list.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_forms);
        assertEquals(app.getString(R.string.nav_menu_forms), forms.getTitle().toString());
        list.onNavigationItemSelected(forms);
        assertEquals("faprontoforms", shadowOf(list).getNextStartedActivity().getData().getScheme());
    }

    /** The messages entry hands the current job to the installed messaging companion and opens it. */
    @Test
    public void theMessagesEntryOpensTheCompanionWithTheCurrentJob() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // The location belongs to Acme, and the job made there becomes the selected job that the
        // entry hands on.
        Location dock = stores.locationStore.createLocation(stores.customerStore.get(acme), "Dock 4", "Quay Road", "Portside",
                null, null, "PS1", 0, null, null, false, new JSONArray());
        Selected.selectedJob = stores.jobStore.createForLocation(dock, null, false);
        // A launcher filter makes the companion package startable.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        install("com.ixsatra.communicator", launcher);

        CustomersActivity panes = open(new Intent(app, CustomersActivity.class), CustomersActivity.class);
        ((ViewGroup) panes.findViewById(R.id.nav_msn_layout)).getChildAt(0).performClick();

        // After the first child of the messages layout is clicked, the started intent must target
        // the companion package and carry the job uuid under FAJobUuid.
        Intent opened = shadowOf(panes).getNextStartedActivity();
        assertEquals("com.ixsatra.communicator", opened.getComponent().getPackageName());
        assertEquals(Selected.selectedJob.getUuid(), opened.getStringExtra("FAJobUuid"));
    }

    @Test
    public void searchRunsOnceTheQueryRestsFor500ms() throws InterruptedException {
        // On a phone the list is the single-pane screen (the dual pane's list side is compact there)
        CustomersListOnlyActivity panes = open(new Intent(app, CustomersListOnlyActivity.class), CustomersListOnlyActivity.class);
        // The full count before any search, with both customers listed.
        int all = cells(panes);
        // Queries reach the list as broadcasts, so the test sends one directly.
        new FAActivity.Search("Zen").broadcast();
        // At 499 ms the 500 ms wait has not passed, so the list is unchanged.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(all, cells(panes));
        // A new query restarts the wait
        new FAActivity.Search("Zeni").broadcast();
        // The second query resets the wait, so 499 ms later there is still no change, even though
        // 998 ms have passed since the first query.
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(all, cells(panes));
        // One more millisecond reaches 500 ms after the last query, and the search runs.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        // the list's query runs off the main thread
        until(() -> ((ListView) panes.findViewById(R.id.cellsList)).getAdapter().getCount() == all - 1);
        // "Zeni" matches only Zenith, so the count drops by one.
        assertEquals(all - 1, cells(panes));
    }

    /** The barcode action opens the scanner; what it reads becomes the list's search. */
    @Test
    public void aScannedBarcodeBecomesTheSearch() throws InterruptedException {
        // The screen is built with a controller rather than Screens.open, so the test can pause
        // and resume it around the result.
        ActivityController<CustomersListOnlyActivity> screen = Robolectric.buildActivity(CustomersListOnlyActivity.class).setup();
        CustomersListOnlyActivity list = screen.get();
        int all = cells(list);
        // The barcode action arrives as a broadcast, and the list answers by starting the scanner.
        new ScannerActivity.BarcodeScanToSearch().broadcast();
        idle();
        Intent scan = shadowOf(list).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());

        screen.pause();
        // The scanner's text comes back under "barcode"; delivering it while paused and then
        // resuming follows the order a returning screen sees.
        shadowOf(list).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("barcode", "Zenith"));
        screen.resume();
        // "Zenith" used as the search leaves one cell fewer, read after the resume.
        assertEquals(all - 1, cells(list));
    }

    /** A row's view that the list hands back for another row, as it does on a scroll, shows that other row's customer. */
    @Test
    public void aReusedRowViewShowsItsNewRowsCustomer() throws InterruptedException {
        CustomersListOnlyActivity panes = open(new Intent(app, CustomersListOnlyActivity.class), CustomersListOnlyActivity.class);
        // cells() waits for the list to be filled before it is laid out.
        cells(panes);
        ListView rows = panes.findViewById(R.id.cellsList);
        // Laying out the list creates child row views that can be inspected.
        Screens.layOut(rows);
        View acme = null, zenith = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            android.widget.TextView name = rows.getChildAt(i).findViewById(R.id.customerListName);
            if (name != null && name.getText().toString().equals("Acme")) acme = rows.getChildAt(i);
            if (name != null && name.getText().toString().equals("Zenith")) zenith = rows.getChildAt(i);
        }
        // The adapter is asked for Acme's position but handed Zenith's row view to reuse, so the
        // returned view must be rebound to Acme rather than keep Zenith's name.
        View reused = rows.getAdapter().getView(rows.getPositionForView(acme), zenith, rows);
        assertEquals("Acme", ((android.widget.TextView) reused.findViewById(R.id.customerListName)).getText().toString());
    }

    /** The cell count once the generator's thread has handed its list to the main looper. */
    private static int cells(Activity activity) throws InterruptedException {
        // The 100 ms sleep gives the generator's thread time to finish, then idle() runs what it
        // posted to the main looper.
        Thread.sleep(100);
        idle();
        return ((ListView) activity.findViewById(R.id.cellsList)).getAdapter().getCount();
    }

    /** A framework screen's menu holds what its fragment registered; picking it runs the fragment's action. */
    @Test
    public void aFragmentsMenuItemRunsItsAction() {
        FAApplication.getSettings().setAuthToken("token");
        FAApplication.getSettings().setUserName("crew");
        CustomersListOnlyActivity list = open(new Intent(app, CustomersListOnlyActivity.class), CustomersListOnlyActivity.class);
        // The item is found in the options menu by the menu id of FAMenuItem.NEW_CUSTOMER.
        MenuItem item = shadowOf(list).getOptionsMenu().findItem(FAMenuItem.NEW_CUSTOMER.getMenuId());
        list.onOptionsItemSelected(item);
        // The looper is idled before the started activity is read.
        idle();
        assertEquals(CustomerNewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSyncMenuActionStartsTheSyncService() {
        CustomerListActivity list = open(new Intent(app, CustomerListActivity.class), CustomerListActivity.class);
        list.onOptionsItemSelected(new RoboMenuItem(R.id.action_sync));
        idle();
        // Sync starts a service rather than an activity, so the application's next started service
        // is checked by class name.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals("com.ixsatra.app.services.SyncService", started.getComponent().getClassName());
    }
}
