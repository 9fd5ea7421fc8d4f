/*
 * Exercises the customer, contact, location and asset screens under Robolectric against records
 * that seed puts into FaDataStores before each test. Acme gets one location and one contact;
 * Zenith gets neither. List counts below start from those rows. Most tests open a screen with
 * Screens.open on an intent from IntentGeneratorKt, act on its views, idle the looper and read the
 * stores back, passing results between screens by hand with receiveResult. Tests that need the
 * server call signedInList, which keeps the AppHost in a field so that stopServer can stop it
 * after the test.
 */
package com.ixsatra.app.customers;

import static com.ixsatra.app.Screens.idle;
import static com.ixsatra.app.Screens.open;
import static com.ixsatra.app.Screens.rows;
import static com.ixsatra.app.Screens.shown;
import static com.ixsatra.app.Screens.tapMenu;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.Screens;
import com.ixsatra.app.contacts.ContactListActivity;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.intents.IntentGeneratorKt;
import com.ixsatra.app.locations.LocationListActivity;
import com.ixsatra.app.ui.ContactEditActivity;
import com.ixsatra.app.ui.ContactFormActivity;
import com.ixsatra.app.ui.ContactNewActivity;
import com.ixsatra.app.ui.CustomerDetailsActivity;
import com.ixsatra.app.ui.CustomerEditDetailsActivity;
import com.ixsatra.app.ui.CustomerFormActivity;
import com.ixsatra.app.ui.CustomerNewActivity;
import com.ixsatra.app.ui.CustomersListOnlyActivity;
import com.ixsatra.app.ui.LocationDetailActivity;
import com.ixsatra.app.ui.LocationEditActivity;
import com.ixsatra.app.ui.LocationNewActivity;
import com.ixsatra.app.ui.LocationPickerActivity;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Customers, their contacts and locations, each job from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class CustomersTest {
    private Application app;
    private FaDataStores stores;
    /**
     * Seeded records shared by the tests: acme owns depot and sam, so Acme's counts of locations
     * and contacts start at one.
     */
    private Customer acme;
    private Contact sam;
    private Location depot;
    /**
     * Set only by signedInList, so it stays null in tests that never sign in, and stopServer
     * checks for that.
     */
    private AppHost host;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        stores = FaDataStores.getInstance();
        // Acme's e-mail and phone are the values the list, overview and form checks expect later;
        // Zenith is the second customer that the unfiltered list counts.
        acme = stores.customerStore.createCustomer("Acme", "info@acme.test", "555-0100", "", "Gate code 12", false, false, new JSONArray());
        stores.customerStore.createCustomer("Zenith", "", "", "", "", false, false, new JSONArray());
        // Depot is saved with latitude 53.34 and longitude -6.26; the comma-locale test reads that
        // latitude back from the edit field as 53,340000.
        depot = stores.locationStore.createLocation(acme, "Depot", "1 Main St", "Dublin", "", "IE", "D01", 0, 53.34, -6.26, true, new JSONArray());
        sam = stores.contactStore.createContact(acme, "Sam", "Lead", "sam@acme.test", "555-0101", new JSONArray());
    }

    @After
    public void stopServer() {
        // Only a signed-in test has a host whose server must be stopped.
        if (host != null) host.server.stop();
    }

    @Test
    public void customersOpenFromTheDrawerAndAreSearched() {
        // The list is opened directly; picking the customers drawer item then starts
        // CustomerListActivity again, which the next assertion takes from the application's queue
        // of started activities.
        CustomerListActivity list = open(IntentGeneratorKt.customerListIntent(app, null, true), CustomerListActivity.class);
        list.onNavigationItemSelected(new RoboMenuItem(R.id.nav_customers));
        assertEquals(CustomerListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Acme and Zenith make two rows, and with rows present the add button is hidden.
        assertEquals(2, rows(list));
        assertFalse(list.findViewById(R.id.btn_add).isShown());

        CustomerListFragment fragment = (CustomerListFragment) list.getSupportFragmentManager().getFragments().get(0);
        // restartLoader reloads with a query, and idling lets the load finish before rows are
        // counted. Zen matches Zenith only and Nobody matches none, after which the add button
        // shows the no-customers text.
        fragment.restartLoader("Zen");
        idle();
        assertEquals(1, rows(list));
        fragment.restartLoader("Nobody");
        idle();
        assertEquals(0, rows(list));
        assertEquals("No customers", shown(list, R.id.btn_add));
    }

    @Test
    public void overviewCountsAndOpensTheDetails() {
        Activity overview = open(IntentGeneratorKt.customerOverviewIntent(app, acme.getUuid()), CustomerOverviewActivity.class);
        assertEquals("Acme", shown(overview, R.id.customer_overview_customer_name));
        // Depot and Sam are Acme's only location and contact, so each count text must contain 1.
        assertTrue(shown(overview, R.id.address_count_text).contains("1"));
        assertTrue(shown(overview, R.id.contacts_count_text).contains("1"));

        overview.findViewById(R.id.customer_overview_customer_button_view_details).performClick();
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(CustomerDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details screen receives the customer as a parcelable under the customer key, and its
        // uuid must be Acme's.
        assertEquals(acme.getUuid(), ((Customer) details.getParcelableExtra("customer")).getUuid());
        // The calling field on the details screen shows Acme's seeded phone number.
        assertEquals("555-0100", shown(open(details, CustomerDetailsActivity.class), R.id.customer_fragment_date_calling));
    }

    /** Each row of the customer list shows the customer's e-mail and phone number, each in its own place. */
    @Test
    public void theListShowsTheEmailAndPhoneInTheirPlaces() throws InterruptedException {
        Activity list = open(new Intent(app, CustomersListOnlyActivity.class), CustomersListOnlyActivity.class);
        // Screens.found waits until the e-mail view exists before any row text is read.
        Screens.found(() -> list.findViewById(R.id.customerListEmail));
        assertEquals("info@acme.test", shown(list, R.id.customerListEmail));
        assertEquals("555-0100", shown(list, R.id.customerListTelno));
    }

    /** Each "view all" link opens the list of this customer's locations, contacts or assets. */
    @Test
    public void overviewsViewAllLinksListTheCustomersOwn() {
        // Zenith gets its own site, contact and Chiller, and Acme's depot gets a Boiler. Each list
        // opened from Acme's overview must then hold exactly one row, which shows the lists leave
        // out Zenith's records.
        Customer zenith = stores.customerStore.searchCustomers("Zenith").next();
        Location site = stores.locationStore.createLocation(zenith, "Site", "", "", "", "", "", 0, 0.0, 0.0, false, new JSONArray());
        stores.contactStore.createContact(zenith, "Zoe", "", "", "", new JSONArray());
        stores.assetStore.createAsset(null, site, "Chiller", "", "", "", "", "", "", "SN-2", "", new JSONArray(), new JSONArray());
        stores.assetStore.createAsset(null, depot, "Boiler", "", "", "", "", "", "", "SN-1", "", new JSONArray(), new JSONArray());
        Activity overview = open(IntentGeneratorKt.customerOverviewIntent(app, acme.getUuid()), CustomerOverviewActivity.class);
        assertEquals(1, rows(viewAll(overview, R.id.customer_overview_customer_button_all_locations, LocationListActivity.class)));
        assertEquals(1, rows(viewAll(overview, R.id.customer_overview_customer_button_all_contacts, ContactListActivity.class)));
        assertEquals(1, rows(viewAll(overview, R.id.customer_overview_customer_button_all_assets, com.ixsatra.app.assets.AssetListActivity.class)));
    }

    /**
     * Taps a link on the overview, fails unless the started intent targets the expected list
     * class, and opens that intent as the list so its rows can be counted.
     */
    private <T extends Activity> T viewAll(Activity overview, int link, Class<T> list) {
        overview.findViewById(link).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(list.getName(), next.getComponent().getClassName());
        return open(next, list);
    }

    /** The job's customer pane opens the location's and the contact's editors and shows what they saved. */
    @Test
    public void jobsCustomerPaneEditsItsLocationAndContact() {
        // The settings get a token and user name before a job is made for the depot with Sam as
        // contact; the job is selected and its customer pane is opened on its uuid.
        com.ixsatra.app.FAApplication.getSettings().setAuthToken("token-1");
        com.ixsatra.app.FAApplication.getSettings().setUserName("ann");
        com.ixsatra.app.data.models.Job job = stores.jobStore.createForLocation(depot, sam, false);
        com.ixsatra.app.data.Selected.selectJob(job.getUuid());
        Activity pane = open(IntentGeneratorKt.jobCustomerIntentFor(app, job.getUuid()), com.ixsatra.app.jobs.JobCustomerActivity.class);

        // paneAction returns the intent that the location card started for a result. The editor
        // opened from it is renamed and saved, and its result is fed back so the pane reloads the
        // name.
        Intent edit = paneAction(pane, R.id.locationCard, R.id.action_button, LocationEditActivity.class);
        Activity locationEdit = open(edit, LocationEditActivity.class);
        ((EditText) locationEdit.findViewById(R.id.store_name)).setText("North Depot");
        locationEdit.findViewById(R.id.save_button).performClick();
        idle();
        shadowOf(pane).receiveResult(edit, shadowOf(locationEdit).getResultCode(), shadowOf(locationEdit).getResultIntent());
        idle();
        assertEquals("North Depot", shown(pane, R.id.location_text));

        // Here the contact card's swap button opens the contact editor; the changed phone reaches
        // the pane through the same hand-carried result.
        edit = paneAction(pane, R.id.contactCard, R.id.swapContactBtn, ContactEditActivity.class);
        Activity contactEdit = open(edit, ContactEditActivity.class);
        ((EditText) contactEdit.findViewById(R.id.contact_phone)).setText("555-0199");
        contactEdit.findViewById(R.id.confirm).performClick();
        shadowOf(pane).receiveResult(edit, shadowOf(contactEdit).getResultCode(), shadowOf(contactEdit).getResultIntent());
        idle();
        assertEquals("555-0199", shown(pane, R.id.contactPhone));
    }

    /**
     * Looks the button up inside the given card view, so that card's own button is tapped, and
     * fails unless the screen started for a result is the expected class.
     */
    private static Intent paneAction(Activity pane, int card, int button, Class<?> screen) {
        pane.findViewById(card).findViewById(button).performClick();
        Intent next = shadowOf(pane).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    /** An asset whose contact is taken off shows no contact: the card hides the old contact's phone and e-mail with its details group. */
    @Test
    public void anAssetWithoutContactShowsNoContactDetails() {
        // The boiler is created with Sam as its contact, so the contact phone shows before the
        // change.
        com.ixsatra.app.data.models.Asset boiler = stores.assetStore.createAsset(sam, depot, "Boiler", "", "", "", "", "", "", "SN-1", "", new JSONArray(), new JSONArray());
        Activity details = open(IntentGeneratorKt.assetDetailsIntent(app, boiler.getUuid(), null), com.ixsatra.app.assets.AssetDetailsActivity.class);
        assertTrue(details.findViewById(R.id.contactPhone).isShown());

        details.findViewById(R.id.swapContactBtn).performClick();
        // The swap button starts AssetContactActivity for a result. Each
        // AssetStepperContactFragment among its fragments is told to select nocontact, then the
        // stepper's next button is pressed and its result is carried back to the details.
        Intent change = shadowOf(details).getNextStartedActivityForResult().intent;
        androidx.fragment.app.FragmentActivity picker = open(change, com.ixsatra.app.assets.AssetContactActivity.class);
        for (androidx.fragment.app.Fragment step : picker.getSupportFragmentManager().getFragments()) {
            if (step instanceof com.ixsatra.app.assets.AssetStepperContactFragment) ((com.ixsatra.app.assets.AssetStepperContactFragment) step).selectContact("nocontact");
        }
        picker.findViewById(R.id.stepper_next_button).performClick();
        shadowOf(details).receiveResult(change, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
        // With no contact assigned, the no-contact view shows and both contact fields are hidden.
        assertTrue(details.findViewById(R.id.noContacAssigned).isShown());
        assertFalse(details.findViewById(R.id.contactPhone).isShown());
        assertFalse(details.findViewById(R.id.contactEmail).isShown());
    }

    @Test
    public void customerIsEdited() {
        // The customer goes to the edit screen as a parcelable extra; the name is read from the
        // store after idling, so the save must reach the store.
        Activity edit = open(new Intent(app, CustomerEditDetailsActivity.class).putExtra("customer", acme), CustomerEditDetailsActivity.class);
        ((EditText) edit.findViewById(R.id.edit_text_customer_name)).setText("Acme Ltd");
        edit.findViewById(R.id.button_save_customer).performClick();
        idle();
        assertEquals("Acme Ltd", stores.customerStore.get(acme.getUuid()).getName());
    }

    /** The list's "new" item opens the new customer's screen; the customer reaches the server with the next sync. */
    @Test
    public void customerIsCreated() throws Exception {
        // signedInList signs in first, because synced later looks the new customer up on the
        // server; openNew picks the list's New customer item and opens the screen it starts.
        Activity list = signedInList(IntentGeneratorKt.customerListIntent(app, null, true), CustomerListActivity.class);
        Activity create = Screens.openNew(list, "New customer", CustomerNewActivity.class);
        ((EditText) create.findViewById(R.id.customer_name_value)).setText("Globex");
        ((EditText) create.findViewById(R.id.location_email_value)).setText("hq@globex.test");
        ((EditText) create.findViewById(R.id.location_contact_name_value)).setText("Hank");
        create.findViewById(R.id.customer_new_save_button).performClick();
        idle();
        assertEquals(1, stores.customerStore.searchCustomers("Globex").getCount());
        // The contact name typed on the new-customer screen is stored as the name of the
        // customer's location.
        assertEquals("Hank", stores.customerStore.searchCustomers("Globex").next().getLocation().getName());
        // synced runs a sync from the list and returns the server's record with this uuid under
        // Customers, and that record's name must be Globex.
        assertEquals("Globex", host.synced(list, "Customers", stores.customerStore.searchCustomers("Globex").next().getUuid()).get("name").getAsString());
    }

    @Test
    public void contactsOfACustomerAreListed() {
        // A second Acme contact makes two rows, and the list must keep Sam, whose uuid the intent
        // passed first, as the selected row.
        stores.contactStore.createContact(acme, "Alex", "Buyer", "", "", new JSONArray());
        ContactListActivity list = open(IntentGeneratorKt.contactListIntent(app, sam.getUuid(), acme.getUuid()), ContactListActivity.class);
        assertEquals(2, rows(list));
        assertEquals(sam.getUuid(), list.getSelectedUuid());
    }

    @Test
    public void contactIsShownAndEdited() {
        Activity details = open(IntentGeneratorKt.contactDetailsIntent(app, sam.getUuid()), com.ixsatra.app.ui.ContactDetailsActivity.class);
        assertEquals("555-0101", shown(details, R.id.contactPhoneDetailsTxt));
        // The Sync menu item starts SyncService, which the application's queue of started services
        // shows.
        tapMenu(details, "Sync");
        assertEquals(com.ixsatra.app.services.SyncService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Activity edit = open(IntentGeneratorKt.contactEditIntent(app, sam.getUuid()), ContactEditActivity.class);
        assertEquals("Sam", shown(edit, R.id.contact_name));
        ((EditText) edit.findViewById(R.id.contact_phone)).setText("555-0199");
        edit.findViewById(R.id.confirm).performClick();
        // The edit screen must finish with result code 95, and the new phone must already be in
        // the store.
        assertEquals(95, shadowOf(edit).getResultCode());
        assertEquals("555-0199", stores.contactStore.get(sam.getUuid()).getTelno());
    }

    /** The "new" item of a customer's contacts opens the new contact's screen; the contact reaches the server with the next sync. */
    @Test
    public void contactIsCreatedForTheCustomer() throws Exception {
        Activity list = signedInList(IntentGeneratorKt.contactListIntent(app, null, acme.getUuid()), ContactListActivity.class);
        Activity create = Screens.openNew(list, "New contact", ContactNewActivity.class);
        ((EditText) create.findViewById(R.id.contact_name)).setText("Alex");
        ((EditText) create.findViewById(R.id.contact_title)).setText("Buyer");
        create.findViewById(R.id.confirm).performClick();
        // The new contact screen finishes with RESULT_OK, and exactly one Acme contact named Alex
        // exists before the sync check.
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals(1, stores.contactStore.searchByCustomer(acme, "Alex").getCount());
        assertEquals("Alex", host.synced(list, "Contacts", stores.contactStore.searchByCustomer(acme, "Alex").next().getUuid()).get("name").getAsString());
    }

    /** Without the right to create contacts, the list's "new" item says so instead of opening the new contact's screen. */
    @Test
    public void theNewItemWithoutTheRightToCreateSaysSo() throws Exception {
        // The entities setting gives Contact a create permission of false. Tapping New contact
        // then starts nothing for a result and shows an alert with the permission message.
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Contact", new org.json.JSONObject()
                .put("permissions", new org.json.JSONObject().put("create", false))));
        Activity list = open(IntentGeneratorKt.contactListIntent(app, null, acme.getUuid()), ContactListActivity.class);
        tapMenu(list, "New contact");
        org.junit.Assert.assertNull(shadowOf(list).getNextStartedActivityForResult());
        android.app.Dialog alert = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("You don't have permission for this.", ((android.widget.TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    /** A customer's location and its details; History there lists the jobs the office finished at it, and one picked shows in its overview. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp") // a phone hides the history list, the left pane
    public void locationsOfACustomerAreListedAndShown() throws Exception {
        Activity list = signedInList(IntentGeneratorKt.locationListIntent(app, null, acme.getUuid()), LocationListActivity.class);
        // Depot is Acme's only location, so the list shows one row.
        assertEquals(1, rows(list));
        Activity details = open(IntentGeneratorKt.locationDetailIntent(app, depot.getUuid(), acme.getUuid()), LocationDetailActivity.class);
        // The location_type view of the details shows depot's street address.
        assertEquals("1 Main St", shown(details, R.id.location_type));

        // The get_history workflow is switched on for Customer, and the server is given job j-old
        // with 900, linked to depot through location_ref, so History has a row whose job-state
        // label contains 900.
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Customer", new org.json.JSONObject()
                .put("workflows", new org.json.JSONObject().put("get_history", true))));
        host.serverJob("j-old", "900", true, "location_ref", depot.getUuid());
        Screens.click(details, R.id.location_history);
        // Tapping History first shows a sync dialog screen; once the looper has idled past its
        // delay, that screen gives way to the history list, and a row of it opens the overview.
        Activity syncDialog = host.settle(details);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); // the sync starts 200 ms after its dialog shows
        Activity history = host.settle(syncDialog);
        Activity overview = host.openHistoryRow(history);
        assertTrue(shown(overview, R.id.label_job_state).contains("900"));
        assertEquals("Acme", shown(overview, R.id.customer_name));
        assertTrue(shown(overview, R.id.location_address).startsWith("1 Main St"));
    }

    @Test
    public void locationIsEdited() {
        Activity edit = open(IntentGeneratorKt.locationEditIntent(app, depot.getUuid()), LocationEditActivity.class);
        ((EditText) edit.findViewById(R.id.store_name)).setText("North Depot");
        edit.findViewById(R.id.save_button).performClick();
        idle();
        assertEquals("North Depot", stores.locationStore.get(depot.getUuid()).getName());
    }

    /** A name typed on the location's edit screen is kept while the app is left and come back to, and saved. */
    @Test
    public void aLocationEditTypedBeforeLeavingTheAppIsSaved() {
        // A controller is kept so the screen can be taken through pause, stop, restart, start and
        // resume between typing and saving; the typed name must survive that cycle.
        org.robolectric.android.controller.ActivityController<LocationEditActivity> screen = org.robolectric.Robolectric
                .buildActivity(LocationEditActivity.class, IntentGeneratorKt.locationEditIntent(app, depot.getUuid())).setup();
        idle();
        ((EditText) screen.get().findViewById(R.id.store_name)).setText("North Depot");
        screen.pause().stop().restart().start().resume();
        screen.get().findViewById(R.id.save_button).performClick();
        idle();
        assertEquals("North Depot", stores.locationStore.get(depot.getUuid()).getName());
    }

    /** Where the decimal separator is a comma, a location shown with its coordinates is saved. */
    @Test
    public void aLocationWithCoordinatesIsSavedWhereTheDecimalSeparatorIsAComma() {
        // The default locale is saved here and restored in finally, so the German locale set for
        // this test does not carry over to later tests in the same process.
        java.util.Locale before = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            Activity edit = open(IntentGeneratorKt.locationEditIntent(app, depot.getUuid()), LocationEditActivity.class);
            // The field shows depot's 53.34 with six decimals and a comma; saving must parse it
            // back to 53.34 within 0.0001 while the new name is kept.
            assertEquals("53,340000", ((EditText) edit.findViewById(R.id.latitude)).getText().toString());
            ((EditText) edit.findViewById(R.id.store_name)).setText("North Depot");
            edit.findViewById(R.id.save_button).performClick();
            idle();
            assertEquals("North Depot", stores.locationStore.get(depot.getUuid()).getName());
            assertEquals(53.34, stores.locationStore.get(depot.getUuid()).getLat(), 0.0001);
        } finally {
            java.util.Locale.setDefault(before);
        }
    }

    /** The "new" item of a customer's locations opens the new location's screen; the location reaches the server with the next sync. */
    @Test
    public void locationIsCreatedWithAPositionPickedOnTheMap() throws Exception {
        Activity list = signedInList(IntentGeneratorKt.locationListIntent(app, null, acme.getUuid()), LocationListActivity.class);
        Activity create = Screens.openNew(list, "New location", LocationNewActivity.class);
        ((android.widget.CompoundButton) create.findViewById(R.id.use_coordinates)).setChecked(true);
        create.findViewById(R.id.location_picker_btn).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertTrue(!open(picker, LocationPickerActivity.class).isFinishing());
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putExtra(LocationPickerActivity.latitudeExtra, 53.35).putExtra(LocationPickerActivity.longitudeExtra, -6.26));
        ((EditText) create.findViewById(R.id.name)).setText("Yard");
        create.findViewById(R.id.ok).performClick();
        idle();
        // The saved location is found by name among Acme's, and its latitude must be the picked
        // 53.35.
        Location yard = stores.locationStore.searchLocationsForCustomer(acme, "Yard").next();
        assertEquals(53.35, yard.getLat(), 0.0001);
        assertEquals("Yard", host.synced(list, "Locations", yard.getUuid()).get("name").getAsString());
    }

    /** Where the device knows no position yet, the map opened for a new location's position stays where it is, and its position is picked. */
    @Test
    public void aPositionIsPickedOnTheMapWhereTheDeviceKnowsNoPositionYet() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION); // no position known: fresh boot
        Activity list = signedInList(IntentGeneratorKt.locationListIntent(app, null, acme.getUuid()), LocationListActivity.class);
        Activity create = Screens.openNew(list, "New location", LocationNewActivity.class);
        ((android.widget.CompoundButton) create.findViewById(R.id.use_coordinates)).setChecked(true);
        create.findViewById(R.id.location_picker_btn).performClick();
        Intent asked = shadowOf(create).getNextStartedActivityForResult().intent;
        Activity picker = open(asked, LocationPickerActivity.class);
        // Tapping add with no known position must still return RESULT_OK and finish the picker.
        Screens.click(picker, R.id.add_button);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(picker.isFinishing());
    }

    /** On a phone, a location tapped in the customer's locations opens its details once; turning the phone back on the list opens them no more. */
    @Test
    public void aLocationTappedOnAPhoneIsNotOpenedAgainWhenThePhoneIsTurned() {
        // A controller is kept so the list can be recreated later; layOut binds the rows so that
        // depot's row layout can be found and tapped.
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.LocationListActivity> locations = org.robolectric.Robolectric
                .buildActivity(com.ixsatra.app.ui.LocationListActivity.class, new Intent(app, com.ixsatra.app.ui.LocationListActivity.class).putExtra("customer", acme)).setup();
        idle();
        Screens.layOut(locations.get().getWindow().getDecorView());
        locations.get().findViewById(R.id.row_layout).performClick();
        assertEquals(LocationDetailActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        locations.recreate(); // the phone turned, back on the list
        idle();
        // After recreate and idling, no activity is started, so the earlier tap is not replayed
        // from saved state.
        org.junit.Assert.assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A search of a customer's locations that finds none says there are none, instead of showing an empty list. */
    @Test
    public void aSearchOfTheLocationsThatFindsNoneSaysSo() {
        Activity list = open(new Intent(app, com.ixsatra.app.ui.LocationListActivity.class).putExtra("customer", acme), com.ixsatra.app.ui.LocationListActivity.class);
        // With depot listed the empty view is hidden; after Screens.scan with Nobody it must show.
        assertFalse(list.findViewById(R.id.emptyView).isShown());
        Screens.scan(list, "Nobody");
        assertTrue(list.findViewById(R.id.emptyView).isShown());
    }

    /** On a tablet, a location picked from a search of the customer's locations is the one shown beside the list again when the tablet is turned. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp")
    public void aLocationPickedFromASearchOnATabletIsShownAgainWhenTheTabletIsTurned() {
        // Yard is a second Acme location, so the search narrows the list to it before its row is
        // tapped.
        Location yard = stores.locationStore.createLocation(acme, "Yard", "2 Dock Rd", "Dublin", "", "IE", "D02", 0, 0.0, 0.0, false, new JSONArray());
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.LocationListActivity> locations = org.robolectric.Robolectric
                .buildActivity(com.ixsatra.app.ui.LocationListActivity.class, new Intent(app, com.ixsatra.app.ui.LocationListActivity.class).putExtra("customer", acme)).setup();
        idle();
        Screens.scan(locations.get(), "Yard");
        Screens.layOut(locations.get().getWindow().getDecorView());
        locations.get().findViewById(R.id.row_layout).performClick();

        locations.recreate(); // the tablet turned
        idle();
        // After recreate, the detail container's fragment carries the location under the location
        // key, and it must be Yard. In the relaid list the row at adapter position 1 must be
        // marked selected.
        Location shown = locations.get().getSupportFragmentManager().findFragmentById(R.id.location_detail_container).getArguments().getParcelable("location");
        assertEquals(yard.getUuid(), shown.getUuid());
        Screens.layOut(locations.get().getWindow().getDecorView());
        assertTrue(((androidx.recyclerview.widget.RecyclerView) locations.get().findViewById(R.id.location_rv)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.row_layout).isSelected());
    }

    /** A code scanned for a search of the customer's locations searches them, though the list was made anew behind the scanner (the phone turned). */
    @Test
    public void aCodeScannedWhileTheListWasMadeAnewSearchesTheLocations() {
        stores.locationStore.createLocation(acme, "Yard", "2 Dock Rd", "Dublin", "", "IE", "D02", 0, 0.0, 0.0, false, new JSONArray());
        Intent intent = new Intent(app, com.ixsatra.app.ui.LocationListActivity.class).putExtra("customer", acme);
        org.robolectric.android.controller.ActivityController<com.ixsatra.app.ui.LocationListActivity> locations = org.robolectric.Robolectric
                .buildActivity(com.ixsatra.app.ui.LocationListActivity.class, intent).setup();
        idle();
        // Opening search and tapping Scan code must start the scanner for a result; the list is
        // then saved and destroyed as on a rotation.
        tapMenu(locations.get(), "Search");
        tapMenu(locations.get(), "Scan code");
        assertEquals(me.dm7.barcodescanner.zxing.sample.ScannerActivity.class.getName(), shadowOf(locations.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
        android.os.Bundle state = new android.os.Bundle();
        locations.pause().stop().saveInstanceState(state).destroy();

        // as a device does, the new list gets the scanner's answer before it resumes and builds its menu
        locations = org.robolectric.Robolectric.buildActivity(com.ixsatra.app.ui.LocationListActivity.class, intent)
                .create(state).start().restoreInstanceState(state).postCreate(state);
        // The scanner's answer carries the barcode Yard under request code 79 and reaches the new
        // list before it resumes. The list must then filter to one row and show Yard in the search
        // field.
        shadowOf(locations.get()).callOnActivityResult(79, Activity.RESULT_OK, new Intent().putExtra("barcode", "Yard"));
        locations.resume().visible();
        idle();
        assertEquals(1, ((androidx.recyclerview.widget.RecyclerView) locations.get().findViewById(R.id.location_rv)).getAdapter().getItemCount());
        assertEquals("Yard", shown(locations.get(), androidx.appcompat.R.id.search_src_text));
    }

    /** A customer renamed at the office is named over its locations once the locations' sync has run. */
    @Test
    public void aCustomerRenamedAtTheOfficeIsNamedOverItsLocationsAfterTheirSync() throws Exception {
        Activity list = signedInList(new Intent(app, com.ixsatra.app.ui.LocationListActivity.class).putExtra("customer", acme), com.ixsatra.app.ui.LocationListActivity.class);
        // The server's Customers record for Acme is replaced with one named Acme Ltd. synced pulls
        // it down, and both the store and the list's action-bar title must show the new name.
        host.server.store.put("Customers", com.google.gson.JsonParser.parseString("{\"uuid\":\"" + acme.getUuid() + "\",\"name\":\"Acme Ltd\"}").getAsJsonObject());
        host.synced(list, "Customers", acme.getUuid());
        assertEquals("Acme Ltd", stores.customerStore.get(acme.getUuid()).getName());
        assertEquals("Acme Ltd", ((androidx.appcompat.app.AppCompatActivity) list).getSupportActionBar().getTitle());
    }

    /** The list, opened once the app has signed in to the stand-in server. */
    private <T extends Activity> T signedInList(Intent intent, Class<T> type) throws Exception {
        // Stored in the field, not a local, so that stopServer can stop this host's server after
        // the test.
        host = new AppHost();
        host.signedIn();
        return open(intent, type);
    }

    @Test
    public void oldFormsSaveWhatTheyShow() throws InterruptedException {
        Activity customerForm = open(new Intent(app, CustomerFormActivity.class).putExtra("customer", acme), CustomerFormActivity.class);
        // the forms' cells are made off the main thread
        Screens.<EditText>found(() -> customerForm.findViewById(R.id.customer_name_in)).setText("Acme Ltd");
        customerForm.findViewById(R.id.save_customer_btn).performClick();
        idle();
        Customer saved = stores.customerStore.get(acme.getUuid());
        // Fields left untouched on the form keep their seeded values, so e-mail and phone must
        // come back unchanged.
        assertEquals("Acme Ltd", saved.getName());
        assertEquals("info@acme.test", saved.getEmail());
        assertEquals("555-0100", saved.getTelno());

        // The contact form gets both the customer and the contact as extras, and only the name is
        // changed.
        Activity contactForm = open(new Intent(app, ContactFormActivity.class).putExtra("customer", acme).putExtra("contact", sam), ContactFormActivity.class);
        Screens.<EditText>found(() -> contactForm.findViewById(R.id.contact_name_in)).setText("Samuel");
        contactForm.findViewById(R.id.save_btn).performClick();
        idle();
        Contact contact = stores.contactStore.get(sam.getUuid());
        assertEquals("Samuel", contact.getName());
        // Surname, e-mail and phone must stay as seeded after the rename.
        assertEquals("Lead", contact.getSurname());
        assertEquals("sam@acme.test", contact.getEmail());
        assertEquals("555-0101", contact.getTelno());
    }
}
