/*
 * Keeps short-lived job-list UI state in a private SharedPreferences file: current job and slot,
 * sort field and direction, state filter, selected tab and whether locations are expanded. Each
 * getter and setter declares its own key string, so a pair only works together while both spell
 * the key the same way. Writes go through apply(), which updates the in-memory values at once and
 * saves to disk in the background.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixsatra.app.ui.JobsActivity;
import com.ixsatra.app.ui.cells.JobListHeaderCell;

@SuppressWarnings({"FieldCanBeLocal", "WeakerAccess"})
public class TempStorage {
    // Static, and reassigned by every constructor, so all instances use the preferences object
    // fetched by the latest constructor. Every constructor opens the same file name.
    private static SharedPreferences preferences;

    // Null defaults. Passing null to putString removes the key, so after resetAll the getters fall
    // back to these same nulls.
    private final static String currentJobUuidDefault = null;
    private final static String currentSlotUuidDefault = null;
    private final static String orderByDefault = null;
    private final static String tabDefault = null;

    public TempStorage(Context context) {
        preferences = context.getSharedPreferences("TEMP_STORAGE__PREFERENCE_FILE", android.content.Context.MODE_PRIVATE);
    }

    private void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void putInt(String key, int value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void putString(String key, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    // Writes every value back to its default: null strings, ascending order, state filter -1 and
    // locations collapsed.
    public void resetAll() {
        setCurrentJobUuid(currentJobUuidDefault);
        setCurrentSlotUuid(currentSlotUuidDefault);
        setOrderBy(orderByDefault);
        setTab(tabDefault);
        setOrderDescending(false);
        setStateFilter(-1);
        setJobsLocationsExpanded(false);
    }

    public boolean isJobsLocationsExpanded() {
        String IPC_JOBS_LOCATIONS_EXPANDED = "IPC_JOBS_LOCATIONS_EXPANDED";
        return preferences.getBoolean(IPC_JOBS_LOCATIONS_EXPANDED, false);
    }

    public JobListHeaderCell.ORDER_BY getOrderBy() {
        String IPC_ORDER_BY = "IPC_ORDER_BY";
        String orderBy =  preferences.getString(IPC_ORDER_BY, orderByDefault);
        // The stored name, or null when nothing is saved, is passed to ORDER_BY.fromName to become
        // the enum value.
        return JobListHeaderCell.ORDER_BY.fromName(orderBy);
    }

    public boolean isOrderDescending() {
        String IPC_ORDER_DESCENDING = "IPC_ORDER_DESCENDING";
        return preferences.getBoolean(IPC_ORDER_DESCENDING, false);
    }

    public String getCurrentSlotUuid() {
        String CURRENT_SLOT_UUID = "current_slot_uuid";
        return preferences.getString(CURRENT_SLOT_UUID, currentSlotUuidDefault);
    }

    public int getStateFilter() {
        String STATE_FILTER = "state_filter";
        // Returns -1 when no filter is stored, the same value resetAll writes.
        return preferences.getInt(STATE_FILTER, -1);
    }

    public JobsActivity.TAB getTab() {
        String IPC_TAB = "IPC_TAB";
        String tabName =  preferences.getString(IPC_TAB, tabDefault);
        // The stored tab name, or null when none is saved, is passed to TAB.parse.
        return JobsActivity.TAB.parse(tabName);
    }

    public void setJobsLocationsExpanded(boolean yesOrNo) {
        String IPC_JOBS_LOCATIONS_EXPANDED = "IPC_JOBS_LOCATIONS_EXPANDED";
        putBoolean(IPC_JOBS_LOCATIONS_EXPANDED, yesOrNo);
    }

    public void setCurrentJobUuid(String uuid) {
        String CURRENT_JOB_UUID = "current_job_uuid";
        putString(CURRENT_JOB_UUID, uuid);
    }

    // Stores the raw string; getOrderBy later reads it back through ORDER_BY.fromName.
    public void setOrderBy(String by) {
        String IPC_ORDER_BY = "IPC_ORDER_BY";
        putString(IPC_ORDER_BY, by);
    }

    public void setOrderDescending(boolean yesOrNo) {
        String IPC_ORDER_DESCENDING = "IPC_ORDER_DESCENDING";
        putBoolean(IPC_ORDER_DESCENDING, yesOrNo);
    }

    public void setCurrentSlotUuid(String uuid) {
        String CURRENT_SLOT_UUID = "current_slot_uuid";
        putString(CURRENT_SLOT_UUID, uuid);
    }

    public void setStateFilter(int stateFilter) {
        String STATE_FILTER = "state_filter";
        putInt(STATE_FILTER, stateFilter);
    }

    public void setTab(String tab) {
        String IPC_TAB = "IPC_TAB";
        putString(IPC_TAB, tab);
    }
}
