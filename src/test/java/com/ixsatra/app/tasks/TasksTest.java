/*
 * Drives the task screens under Robolectric against the FaDataStores singleton, which seed() fills
 * with one task named "Inspection" before each test. Each test opens a screen from an intent
 * through the Screens helpers, acts on its views, menus or dialogs, and then checks the stores,
 * the activity's state or the result it returned. Only taskIsCreated starts an AppHost server, so
 * stopServer stops one only when that test has set host.
 */
package com.ixsatra.app.tasks;

import static com.ixsatra.app.Screens.idle;
import static com.ixsatra.app.Screens.menu;
import static com.ixsatra.app.Screens.open;
import static com.ixsatra.app.Screens.rows;
import static com.ixsatra.app.Screens.shown;
import static com.ixsatra.app.Screens.tapMenu;
import static com.ixsatra.app.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.intents.IntentGeneratorKt;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

/** The task catalogue, each job from the screen that opens it. */
@RunWith(RobolectricTestRunner.class)
public class TasksTest {
    /**
     * The application Robolectric creates for the test, used to build the intents.
     */
    private Application app;
    /**
     * The store singleton. Tests read back from it what the screens wrote.
     */
    private FaDataStores stores;
    /**
     * The seeded task. Its uuid opens the detail and edit screens and is the selection checked by
     * the picker test.
     */
    private Task inspection;
    /**
     * Stays null except in taskIsCreated.
     */
    private AppHost host;

    @Before
    public void seed() {
        app = RuntimeEnvironment.getApplication();
        stores = FaDataStores.getInstance();
        // Seeded with unit price 80.00 and unit cost 40.00, the values taskIsEditedWithItsItems
        // expects to find unchanged after saving.
        inspection = stores.taskStore.createTask("Inspection", "Yearly check", false, new BigDecimal("80.00"), new BigDecimal("40.00"), true, 0, 0, new JSONArray());
    }

    @After
    public void stopServer() {
        // The null check is needed because only one test creates a host.
        if (host != null) host.server.stop();
    }

    @Test
    public void tasksAreListedAndShown() {
        // The list is expected to hold exactly one row, the task seeded above.
        assertEquals(1, rows(open(IntentGeneratorKt.taskListIntent(app, null, true), TaskListActivity.class)));
        // The detail screen shows the task's name in the view R.id.job.
        assertEquals("Inspection", shown(open(IntentGeneratorKt.taskDetailIntent(app, inspection.getUuid()), TaskDetailActivity.class), R.id.job));
    }

    /** Deleted from its detail screen, the task is gone and the screen closes. */
    @Test
    public void taskIsDeletedFromItsDetails() {
        Activity details = open(IntentGeneratorKt.taskDetailIntent(app, inspection.getUuid()), TaskDetailActivity.class);
        // Deleting asks for confirmation first, so the latest dialog's positive button is pressed
        // to go on.
        tapMenu(details, "Delete");
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the pending main-looper work before the store and the activity are checked.
        idle();
        assertEquals(null, stores.taskStore.get(inspection.getUuid()));
        assertEquals(true, details.isFinishing());
    }

    /** Renamed and given an item where the decimal separator is a comma: the prices it showed stay as they were. */
    @Test
    public void taskIsEditedWithItsItems() {
        // The locale is set before the edit screen opens so the screen formats and reads its
        // prices with a comma.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        // The item exists before the picker result arrives, because the result carries only its
        // uuid.
        com.ixsatra.app.data.models.Item seal = stores.itemStore.createItem("Seal", "", "S-1", BigDecimal.ONE, BigDecimal.ONE, false, 0, 0, new JSONArray(), false);
        Activity edit = open(new Intent(app, TaskEditActivity.class).putExtra("task_id", inspection.getUuid()), TaskEditActivity.class);
        type(edit, R.id.name, "Annual inspection");
        edit.findViewById(R.id.addProductButton).performClick();
        // The add button must start the item picker for a result. This takes the intent it
        // started.
        Intent picker = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(com.ixsatra.app.items.ItemSelectionListActivity.class.getName(), picker.getComponent().getClassName());
        // Simulates the picker answering with a list that holds the one item's uuid.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("item_uuids", new java.util.ArrayList<>(java.util.List.of(seal.getUuid()))));
        idle();
        // Saving through the menu writes the task and its item link to the stores.
        menu(edit, R.id.save);
        Task saved = stores.taskStore.get(inspection.getUuid());
        assertEquals("Annual inspection", saved.getName());
        // BigDecimal.equals also compares scale, so "80.0" or "80" would fail here. The saved
        // price must keep both decimals.
        assertEquals(new BigDecimal("80.00"), saved.getUnitPrice());
        assertEquals(new BigDecimal("40.00"), saved.getUnitCost());
        // Checks only the first link row for the task, which must point at the picked item.
        assertEquals(seal.getUuid(), stores.associateStore.queryByTask(inspection.getUuid()).next().getProductRef());
    }

    /** The list's "new" item opens the new task's screen; the task reaches the server with the next sync. */
    @Test
    public void taskIsCreated() throws Exception {
        host = new AppHost();
        // The host must be signed in, or nothing would sync.
        host.signedIn();
        Activity list = open(IntentGeneratorKt.taskListIntent(app, null, true), TaskListActivity.class);
        // Taps the list's "New task" entry and returns the TaskNewActivity it opens.
        Activity create = com.ixsatra.app.Screens.openNew(list, "New task", TaskNewActivity.class);
        type(create, R.id.add_task_name, "Repair");
        // The price is typed with a point.
        type(create, R.id.add_task_price, "120.00");
        com.ixsatra.app.data.models.Item seal = stores.itemStore.createItem("Seal", "", "S-1", BigDecimal.ONE, BigDecimal.ONE, false, 0, 0, new JSONArray(), false);
        create.findViewById(R.id.add_item_to_table).performClick();
        Intent picker = shadowOf(create).getNextStartedActivityForResult().intent;
        assertEquals(com.ixsatra.app.items.ItemSelectionListActivity.class.getName(), picker.getComponent().getClassName());
        shadowOf(create).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("item_uuids", new java.util.ArrayList<>(java.util.List.of(seal.getUuid()))));
        idle();
        menu(create, R.id.save);
        // Exactly one saved task may match the name.
        assertEquals(1, stores.taskStore.searchTasks("Repair").getCount());
        Task repair = stores.taskStore.searchTasks("Repair").next();
        assertEquals(seal.getUuid(), stores.associateStore.queryByTask(repair.getUuid()).next().getProductRef());
        // host.synced returns the record that reached the server under "Tasks" for this uuid. The
        // name there must match what was typed.
        assertEquals("Repair", host.synced(list, "Tasks", repair.getUuid()).get("name").getAsString());
    }

    @Test
    public void pickedTaskIsReturned() {
        // The task_selection extra opens the list for picking a task rather than browsing.
        TaskListActivity picker = open(new Intent(app, TaskListActivity.class).putExtra("task_selection", true), TaskListActivity.class);
        ((TaskListFragment) picker.getSupportFragmentManager().getFragments().get(0)).setSelectedTask(inspection.getUuid(), false);
        // Lets the selection finish the activity and set its result before it is checked.
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The picker's result names both the chosen uuid and its model type.
        assertEquals(inspection.getUuid(), shadowOf(picker).getResultIntent().getStringExtra("model_uuid"));
        assertEquals("task", shadowOf(picker).getResultIntent().getStringExtra("model_type"));
    }
}
