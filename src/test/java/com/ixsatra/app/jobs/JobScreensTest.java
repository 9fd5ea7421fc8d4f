package com.ixsatra.app.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.ixsatra.app.AppHost;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.ui.JobActivity;
import com.ixsatra.app.ui.JobOverviewFragment.CellSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The job screens as the app reaches them: the job list after sign-in, the overview of the job a
 * row opens, the section each overview card opens, unavailable time.
 */
@RunWith(RobolectricTestRunner.class)
public class JobScreensTest {
    private AppHost host;
    private JobListActivity list;
    private JobTestData data;

    @Before
    public void signIn() throws Exception {
        host = new AppHost();
        Activity signIn = host.launch();
        host.signIn(signIn, "crew@example.com", "secret");
        Activity top = host.settle(signIn);
        assertTrue(top instanceof JobListActivity);
        list = (JobListActivity) top;
        data = new JobTestData();
    }

    @After
    public void stop() {
        host.server.stop();
    }

    @Test
    public void aJobOpenedFromTheListShowsItsOverview() {
        list.onJobOpened(data.slot.getUuid(), data.job.getUuid());
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobOverviewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(data.job.getUuid(), Selected.selectedJob.getUuid());
        assertEquals(data.slot.getUuid(), Selected.selectedTimeSlot.getUuid());
    }

    @Test
    public void eachOverviewCardOpensItsSection() {
        Selected.selectSlotAndJob(data.slot.getUuid(), data.job.getUuid());
        JobOverviewActivity overview = Robolectric.buildActivity(JobOverviewActivity.class).setup().get();

        card(overview, JobOverviewCardDetails.class).getCardView().performClick();
        assertEquals(JobDetailsActivity.class.getName(), shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        card(overview, JobOverviewCardCustomer.class).getCardView().findViewById(com.ixsatra.app.R.id.card_layout).performClick();
        Intent customer = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobCustomerActivity.class.getName(), customer.getComponent().getClassName());

        card(overview, JobOverviewCardTasks.class).getCardView().performClick();
        Intent tasks = shadowOf(host.app).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), tasks.getComponent().getClassName());
        assertEquals(CellSelection.TASKS.ordinal(), tasks.getIntExtra("job_cell", -1));
        assertEquals(data.job.getUuid(), tasks.getStringExtra("job_uuid"));
    }

    @Test
    public void unavailableTimeOpensReadOnlyFromTheList() {
        list.onActivitySelected("ut-1", "row-1");
        Intent next = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UnavailableTimeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("ut-1", next.getStringExtra(UnavailableTimeActivity.UUID_EXTRA));
        assertEquals("row-1", next.getStringExtra(UnavailableTimeActivity.ROW_UUID_EXTRA));
    }

    private static <T extends View> T card(Activity activity, Class<T> type) {
        T found = find(activity.getWindow().getDecorView(), type);
        assertNotNull(type.getSimpleName(), found);
        return found;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
