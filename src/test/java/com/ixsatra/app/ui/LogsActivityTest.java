/*
 * One Robolectric test of LogsActivity against the log kept by a CacheStore opened in the test. An
 * entry logged before the screen opens is shown, and an entry added afterwards appears once the
 * main looper runs. The share menu item starts a chooser wrapping an ACTION_SEND intent that
 * carries the full text, and the clear item asks for confirmation before the view empties. The
 * steps must stay in this order, because each assertion expects the text left by the earlier ones.
 */
package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.ixsatra.app.R;
import com.ixsatra.app.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import unnamed.CacheStore;

@RunWith(RobolectricTestRunner.class)
public class LogsActivityTest {

    /** What the remote logger keeps is shown, refreshed on each new entry, shared and cleared. */
    @Test
    public void logIsKeptShownSharedAndCleared() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheStore logger = CacheStore.open(app, false, true, false, null, 0, "token", true);
        // Each entry is shown followed by a newline, hence the trailing "\n" in the expected text.
        logger.log("Auth successful");

        ActivityController<LogsActivity> controller = Robolectric.buildActivity(LogsActivity.class).setup();
        LogsActivity activity = controller.get();
        assertEquals("Auth successful\n", Screens.shown(activity, R.id.logs_text));

        logger.addEntry("Sync done");
        // The screen updates only after the main looper runs its queued work, so it is idled
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Auth successful\nSync done\n", Screens.shown(activity, R.id.logs_text));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share_logs));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        // The started intent is a chooser, and the real send intent sits inside it under
        // EXTRA_INTENT.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Auth successful\nSync done\n", shared.getStringExtra(Intent.EXTRA_TEXT));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.clear_logs));
        // Clear opens an AlertDialog, and the log empties only after its positive button is
        // pressed and the looper idles.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Screens.shown(activity, R.id.logs_text).isEmpty());
        // The controller is stopped at the end so the activity's stop step runs as well.
        controller.stop();
    }
}
