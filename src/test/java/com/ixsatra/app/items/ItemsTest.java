/*
 * UI tests for items (products), run under Robolectric, open the activities through the shared
 * Screens helpers and check what is shown and what ends up in the item store. Before each test,
 * two items are seeded: Valve, with part number V-100, description "Brass valve", price 12.50 and
 * cost 7.00, and Pipe. Some tests change process-wide state first, such as the default Locale or
 * the settings entities. Only the creation test starts an AppHost, which the @After method stops.
 */
package com.ixsatra.app.items;

import static com.ixsatra.app.Screens.idle;
import static com.ixsatra.app.Screens.menu;
import static com.ixsatra.app.Screens.open;
import static com.ixsatra.app.Screens.rows;
import static com.ixsatra.app.Screens.scan;
import static com.ixsatra.app.Screens.shown;
import static com.ixsatra.app.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.intents.IntentGeneratorKt;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.util.Locale;

/** Items (products), each job from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class ItemsTest {
    private Application app;
    private FaDataStores stores;
    private Item valve;
    /**
     * host stays null unless a test starts a server, and the cleanup depends on that.
     */
    private AppHost host;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        stores = FaDataStores.getInstance();
        // The values passed here are the ones the later assertions read back: name, description,
        // part number V-100, price 12.50 and cost 7.00.
        valve = stores.itemStore.createItem("Valve", "Brass valve", "V-100", new BigDecimal("12.50"), new BigDecimal("7.00"), true, 0, 0, new JSONArray(), false);
        stores.itemStore.createItem("Pipe", "", "P-200", BigDecimal.ONE, BigDecimal.ONE, false, 0, 0, new JSONArray(), false);
    }

    @After
    public void stopServer() {
        // The null check skips cleanup for the tests that never created a host.
        if (host != null) host.server.stop();
    }

    @Test
    public void itemsAreListedAndShown() {
        // Both seeded items are listed, so the list shows two rows.
        assertEquals(2, rows(open(IntentGeneratorKt.itemListIntent(app, true), ItemListActivity.class)));
        Activity details = open(IntentGeneratorKt.itemDetailIntent(app, valve.getUuid()), ItemDetailActivity.class);
        assertEquals("Valve", shown(details, R.id.name));
        assertEquals("V-100", shown(details, R.id.part_number));
    }

    /** The item pane shows the part number as the product code and the description as the description. */
    @Test
    public void theItemPaneShowsThePartNumberAndDescriptionInTheirPlaces() throws InterruptedException {
        Activity items = open(new Intent(app, com.ixsatra.app.ui.ItemsActivity.class).putExtra("item", valve), com.ixsatra.app.ui.ItemsActivity.class);
        // The product_code view is looked up through found before any text is read from it.
        com.ixsatra.app.Screens.found(() -> items.findViewById(R.id.product_code));
        assertEquals("V-100", shown(items, R.id.product_code));
        assertEquals("Brass valve", shown(items, R.id.item_description));
    }

    /** An archived item with a custom field is edited from its pane and saved: it stays archived and keeps the field. */
    @Test
    public void anItemEditedFromItsPaneKeepsItsCustomFieldsAndStaysArchived() throws Exception {
        valve.setArchived(true);
        valve.setCustomFields(new JSONArray().put(new org.json.JSONObject().put("declaration_ref", "cf-size").put("value", "15mm")));
        // The change is saved to the store before the pane opens, so the pane and the form start
        // from the archived record with its field.
        stores.itemStore.save(valve);
        Activity items = open(new Intent(app, com.ixsatra.app.ui.ItemsActivity.class).putExtra("item", valve), com.ixsatra.app.ui.ItemsActivity.class);
        com.ixsatra.app.Screens.<android.view.View>found(() -> items.findViewById(R.id.edit_button_row)).performClick();
        // idle lets the click's pending work run, so the form activity has been started before it
        // is fetched.
        idle();
        Activity form = open(shadowOf(app).getNextStartedActivity(), com.ixsatra.app.ui.ItemFormActivity.class);
        // The form is saved without edits, so the assertions show that neither the archived flag
        // nor the custom field is dropped on the way through.
        com.ixsatra.app.Screens.click(form, R.id.save_button);
        Item saved = stores.itemStore.get(valve.getUuid());
        assertTrue(saved.getArchived());
        assertEquals("15mm", saved.getCustomFields().getJSONObject(0).getString("value"));
    }

    @Test
    public void scannedPartNumberFindsTheItem() {
        // Camera permission is granted before the list opens, so the scan below can be delivered.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        ItemListActivity list = open(IntentGeneratorKt.itemListIntent(app, true), ItemListActivity.class);
        // The scanned part number filters the two items down to Valve alone.
        scan(list, "V-100");
        assertEquals(1, rows(list));
    }

    /** A price typed where the decimal separator is a comma is shown and saved with a point. */
    @Test
    public void itemIsEditedInACommaLocale() {
        // The German locale uses a comma as the decimal separator, yet the field still shows 12.50
        // with a point.
        Locale.setDefault(Locale.GERMANY);
        Activity edit = open(new Intent(app, ItemEditActivity.class).putExtra("item_id", valve.getUuid()), ItemEditActivity.class);
        assertEquals("12.50", shown(edit, R.id.et_price));
        type(edit, R.id.et_price, "14.25");
        menu(edit, R.id.save);
        // BigDecimal.equals also compares scale, so the stored price must be exactly 14.25 with
        // two decimals.
        assertEquals(new BigDecimal("14.25"), stores.itemStore.get(valve.getUuid()).getUnitPrice());
    }

    /** A user who may not see prices renames an item: its hidden price and cost stay as they were. */
    @Test
    public void itemEditedWithoutPriceViewKeepsItsPriceAndCost() throws Exception {
        // The settings hide both unit_price and unit_cost from view on Product before the edit
        // screen opens.
        com.ixsatra.app.FAApplication.getSettings().setEntities(new org.json.JSONObject().put("Product", new org.json.JSONObject()
                .put("attributes", new org.json.JSONObject()
                        .put("unit_price", new org.json.JSONObject().put("view", false))
                        .put("unit_cost", new org.json.JSONObject().put("view", false)))));
        Activity edit = open(new Intent(app, ItemEditActivity.class).putExtra("item_id", valve.getUuid()), ItemEditActivity.class);
        type(edit, R.id.et_item_name, "Brass valve 15mm");
        menu(edit, R.id.save);
        Item saved = stores.itemStore.get(valve.getUuid());
        assertEquals("Brass valve 15mm", saved.getName());
        // compareTo ignores scale, so 12.5 would also pass here where equals would not.
        assertEquals(0, new BigDecimal("12.50").compareTo(saved.getUnitPrice()));
        assertEquals(0, new BigDecimal("7.00").compareTo(saved.getUnitCost()));
    }

    /** The list's "new" item opens the new item's screen; the item reaches the server with the next sync. */
    @Test
    public void itemIsCreated() throws Exception {
        host = new AppHost();
        // The host is signed in before the list opens, so the new item can be synced to it.
        host.signedIn();
        Activity list = open(IntentGeneratorKt.itemListIntent(app, true), ItemListActivity.class);
        // The "New item" entry in the list's menu opens ItemNewActivity.
        Activity create = com.ixsatra.app.Screens.openNew(list, "New item", ItemNewActivity.class);
        type(create, R.id.name_edittext, "Gasket");
        type(create, R.id.price_edittext, "3.00");
        menu(create, R.id.save);
        assertEquals(1, stores.itemStore.searchItems("Gasket").getCount());
        // synced returns the record the server received under "Products" for this uuid as a Gson
        // object, whose name is read here.
        assertEquals("Gasket", host.synced(list, "Products", stores.itemStore.searchItems("Gasket").next().getUuid()).get("name").getAsString());
    }

    @Test
    public void unusedItemIsDeleted() {
        ItemDetailActivity details = open(IntentGeneratorKt.itemDetailIntent(app, valve.getUuid()), ItemDetailActivity.class);
        // The delete is sent straight to the detail fragment's menu handler, which opens a
        // confirmation dialog.
        details.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(stores.itemStore.get(valve.getUuid()));
    }

    /** A product bound to a job's task is in use: its details offer no delete. */
    @Test
    public void itemBoundToAJobIsNotOfferedForDeletion() {
        com.ixsatra.app.data.models.Accomplished task = stores.accomplishedStore.createAccomplished("job-1", "task-1", null, null, false, "", BigDecimal.ONE, BigDecimal.ONE, new JSONArray(), new JSONArray());
        // After getBindFor with the task and the valve, the valve counts as in use, while Pipe has
        // no such bind.
        stores.bindStore.getBindFor(task, valve);
        ItemDetailActivity details = open(IntentGeneratorKt.itemDetailIntent(app, valve.getUuid()), ItemDetailActivity.class);
        assertFalse(deleteOffered(details));
        assertTrue(deleteOffered(open(IntentGeneratorKt.itemDetailIntent(app, stores.itemStore.searchItems("Pipe").next().getUuid()), ItemDetailActivity.class)));
    }

    /**
     * A fresh RoboMenu is filled by the detail fragment's onCreateOptionsMenu, and the visibility
     * of the delete entry is its answer.
     */
    private static boolean deleteOffered(ItemDetailActivity details) {
        RoboMenu menu = new RoboMenu(details);
        details.getSupportFragmentManager().getFragments().get(0).onCreateOptionsMenu(menu, details.getMenuInflater());
        return menu.findItem(R.id.action_delete).isVisible();
    }

    @Test
    public void selectedItemsAreReturned() {
        ItemSelectionListActivity select = open(new Intent(app, ItemSelectionListActivity.class), ItemSelectionListActivity.class);
        scan(select, "V-100");
        assertEquals(1, rows(select)); // the scanned part number leaves Valve of Pipe and Valve
        ((RecyclerView) select.findViewById(R.id.list)).findViewHolderForAdapterPosition(0).itemView.performClick();
        select.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
        // The result lists the chosen uuids under "item_uuids", and the first one is Valve's.
        assertEquals(valve.getUuid(), shadowOf(select).getResultIntent().getStringArrayListExtra("item_uuids").get(0));
    }
}
