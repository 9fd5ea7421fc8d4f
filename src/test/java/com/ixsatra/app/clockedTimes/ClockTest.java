package com.ixsatra.app.clockedTimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Clocking in and out from the clocked-times screen, and a record's notes. */
@RunWith(RobolectricTestRunner.class)
public class ClockTest {

    @Test
    public void clockingInAndOutRecordsBothAndOtherMenuItemsDoNot() throws Exception {
        AppHost host = new AppHost();
        try {
            android.app.Activity screen = host.launch();
            host.signIn(screen, "crew@example.com", "secret");
            host.settle(screen);
            ClockedTimeListActivity list = Robolectric.buildActivity(ClockedTimeListActivity.class).setup().get();

            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_in));
            assertTrue(FaDataStores.getInstance().clockRecords.isClockedIn());
            list.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
            assertTrue(FaDataStores.getInstance().clockRecords.isClockedIn());
            list.onOptionsItemSelected(new RoboMenuItem(R.id.action_clock_out));
            AppHost.idle();
            assertFalse(FaDataStores.getInstance().clockRecords.isClockedIn());
        } finally {
            host.server.stop();
        }
    }

    @Test
    public void aRecordsNotesAreSavedFromTheNotesScreen() throws Exception {
        String uuid = FaDataStores.getInstance().clockRecords.clockIn("clockin").getUuid();
        EditRecordNotesActivity notes = Robolectric.buildActivity(EditRecordNotesActivity.class,
                new Intent().putExtra(EditRecordNotesActivityFragment.Companion.getRecordUuidKey(), uuid)).setup().get();
        ((android.widget.EditText) notes.findViewById(R.id.edit_text)).setText("Gate code 1234");
        shadowOf(notes).clickMenuItem(R.id.done);

        assertEquals("Gate code 1234", FaDataStores.getInstance().timeEntryStore.get(uuid).getNotes());
    }
}
