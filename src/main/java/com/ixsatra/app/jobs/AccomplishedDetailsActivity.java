package com.ixsatra.app.jobs;

import android.content.Intent;
import android.os.Bundle;

import com.ixsatra.app.R;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Task;

import kotlin.jvm.internal.DefaultConstructorMarker;

/**
 * Activity for displaying detailed information about a completed task.
 * Handles title display and fragment management for task details.
 */
public final class AccomplishedDetailsActivity extends JobBaseActivity {
    // The completed task being displayed
    private Accomplished accomplished;

    static {
        new Companion(null);
    }

    /**
     * Gets the title text for the activity.
     * Returns the name of the associated task.
     * 
     * @return The task name or null if task is not available
     */
    @Override
    public String getTitleText() {
        // The title is null when either the accomplished item or its task is absent.
        if (accomplished != null) {
            Task task = accomplished.getTask();
            if (task != null) {
                return task.getName();
            }
            return null;
        }
        return null;
    }

    /**
     * Retrieves and validates the accomplished task from the intent extras.
     * Finishes the activity if the task cannot be found or is invalid.
     */
    @Override
    public void onPreInit() {
        super.onPreInit();
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The extra is read under the key "accomplishe_id" exactly as written, so the sender must
        // use the same string.
        String accomplishedId = extras != null ? extras.getString("accomplishe_id") : null;
        // A missing or empty id finishes the activity without touching the store.
        if (accomplishedId == null || accomplishedId.length() == 0) {
            finish();
        } else {
            FaDataStores instance = FaDataStores.getInstance();
            Accomplished loaded = instance.accomplishedStore.get(accomplishedId);
            this.accomplished = loaded;
            // finish() does not stop the lifecycle from continuing. The field stays null here, and
            // onPostInit relies on that null to skip adding the fragment.
            if (loaded == null) {
                finish();
            }
        }
    }

    /**
     * Sets up the fragment to display task details.
     * Creates a new fragment instance and passes the task UUID as arguments.
     */
    @Override
    public void onPostInit() {
        // Guards against the finish paths in onPreInit, where no item was loaded.
        if (accomplished != null) {
            Bundle bundle = new Bundle();
            Accomplished accomplished2 = accomplished;
            // The fragment reads its id under "accomplished_uuid", a different key from the intent
            // extra read in onPreInit.
            bundle.putString("accomplished_uuid", accomplished2 != null ? accomplished2.getUuid() : null);
            AccomplishedDetailsFragment accomplishedDetailsFragment = new AccomplishedDetailsFragment();
            accomplishedDetailsFragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(R.id.main_container, accomplishedDetailsFragment).commit();
        }
    }

    /**
     * Called when the back button is pressed.
     * Adds custom transition animations for exiting the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called right after super.onBackPressed so the left-to-right animation applies to this
        // activity's exit.
        overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
    }

    /**
     * Determines if the title bar should be visible.
     * 
     * @return true to indicate that the title bar should be shown
     */
    @Override
    public boolean isTitleBarVisible() {
        return true;
    }

    /**
     * Determines if the activity has a navigation drawer.
     * 
     * @return false since this activity does not have a navigation drawer
     */
    @Override
    public boolean hasNavigationDrawer() {
        return false;
    }

    /**
     * Determines if this is a job-related activity.
     * 
     * @return true since this activity is job-related
     */
    @Override
    public boolean isJobActivity() {
        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker argument is ignored. This only delegates to the private constructor.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
