/*
 * Starts the sync service and scans stored time slots for the first slot matching a state or
 * substate code, returning that slot's job. Both finders build the same iterator, ordered by
 * START_DATETIME with descending set to true, and differ only in the field they test.
 */
package com.ixsatra.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.db.stores.TimeSlotDbStore;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.ui.cells.JobListHeaderCell;

import java.util.Iterator;

public final class FAKotlinUtilsKt {
    /**
     * The intent and the startService call both use the application context rather than the
     * activity; notificationMode is passed through unchanged in an extra for the service to read.
     */
    public static final void startSyncService(Activity activity, int notificationMode) {
        android.content.Intent intent = new android.content.Intent(activity.getApplicationContext(), SyncService.class);
        intent.setAction("com.ixsatra.app.ACTION_SYNC");
        intent.putExtra("extra_notification_mode", notificationMode);
        activity.getApplicationContext().startService(intent);
    }

    /**
     * Returns the job of the first slot, in iterator order, whose state equals 2, or null once the
     * iterator runs out without a match.
     */
    public static final Job findFirstJobWithStateTwo() {
        Iterator<TimeSlot> it = FaDataStores.getInstance().timeSlotStore.getIterator(-1, TimeSlotDbStore.TimespanFilterSlots.ALL, JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true));
        while (it.hasNext()) {
            TimeSlot slot = it.next();
            if (slot.getState() == 2) {
                return slot.getJob();
            }
        }
        return null;
    }

    /**
     * Same scan as findFirstJobWithStateTwo, but it tests getSubstate against 16 instead of
     * testing getState.
     */
    public static final Job findFirstJobWithStateSixteen() {
        Iterator<TimeSlot> it = FaDataStores.getInstance().timeSlotStore.getIterator(-1, TimeSlotDbStore.TimespanFilterSlots.ALL, JobListHeaderCell.ORDER_BY.START_DATETIME.setDescending(true));
        while (it.hasNext()) {
            TimeSlot slot = it.next();
            if (slot.getSubstate() == 16) {
                return slot.getJob();
            }
        }
        return null;
    }
}
