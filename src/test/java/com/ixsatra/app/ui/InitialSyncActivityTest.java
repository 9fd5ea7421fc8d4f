package com.ixsatra.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.FAApplication;
import com.ixsatra.app.jobs.JobListActivity;
import com.ixsatra.app.utils.SyncUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class InitialSyncActivityTest {

    /** After sign-in the job list opens the progress screen, which closes once every page is in. */
    @Test
    public void theFirstSyncShowsItsProgressUntilEveryPageIsIn() throws Exception {
        AppHost host = new AppHost();
        try {
            Activity signIn = host.launch();
            host.signIn(signIn, "crew@example.com", "secret");
            assertTrue(SyncUtils.initialSync.isInProgress());

            // As on a device, the job list opens before the sync has run and shows the progress screen
            Activity jobs = host.start(shadowOf(host.app).getNextStartedActivity());
            assertTrue(jobs instanceof JobListActivity);
            Activity progress = host.start(shadowOf(host.app).getNextStartedActivity());
            assertTrue(progress instanceof InitialSyncActivity);
            assertFalse(progress.isFinishing());

            host.settle(progress);

            assertFalse(SyncUtils.initialSync.isInProgress());
            assertEquals(FAApplication.getSettings().getTotalPages(), FAApplication.getSettings().getPagesDone());
            assertTrue(progress.isFinishing());
        } finally {
            host.server.stop();
        }
    }
}
