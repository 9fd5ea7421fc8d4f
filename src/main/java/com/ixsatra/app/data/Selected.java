package com.ixsatra.app.data;

import com.ixsatra.app.FAConstants;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.services.SyncService;

import org.greenrobot.eventbus.EventBus;

/**
 * this is a static class that stores currently selected job, and time slot.
 * <p>
 * <b>NOTE:</b> the values stored by this class will be <b>cleared</b> on refresh when the
 * currently selected job has a substate that is flagged.
 */
public final class Selected {

	// COMPANION

	public static final Companion companion = new Companion();

	/**
	 * Static state shared app-wide with no synchronization.
	 */
	public static TimeSlot selectedTimeSlot;

	public static Job selectedJob;

	/**
	 * Every selection call resets this to null, and nothing here sets it to a value.
	 */
	public static String selectedUuid;


	public static void refresh() {
		companion.refresh();
	}

	public static void clear() {
		companion.clear();
	}

	public static void selectJob(String jobUuid) {
		companion.selectJob(jobUuid);
	}

	public static void selectTimeSlot(String timeSlotUuid) {
		companion.selectTimeSlot(timeSlotUuid);
	}

	public static void selectSlotAndJob(String timeSlotUuid, String jobUuid) {
		companion.selectSlotAndJob(timeSlotUuid, jobUuid);
	}

	// COMPANION

	public static final class Companion {

		private Companion() {}

		/**
		 * Posted on the default EventBus, so subscribers react to every change in selection.
		 */
		private void postSyncEvent() {
			SyncService.SyncMessage syncEvent = new SyncService.SyncMessage(FAConstants.SYNC_EVENT.JOB_SELECTED);
			EventBus.getDefault().post(syncEvent);
		}

		/**
		 * Clear the selected job/slot.
		 */
		public void clear() {
			// selectedUuid is left unchanged.
			selectedTimeSlot = null;
			selectedJob = null;
			postSyncEvent();
		}

		/**
		 * Refresh the currently selected job/time slot references.
		 *
		 * <b>NOTE:</b> this could result in the clearing of selected job/time slot if the job
		 * has changed to a substate that is flagged.
		 */
		public void refresh() {
			// Fetched again from the stores so the references hold current data. A record no
			// longer in the store becomes null.
			if (selectedTimeSlot != null) {
				selectedTimeSlot = FaDataStores.getInstance().timeSlotStore
						.get(selectedTimeSlot.getUuid());
			}
			if (selectedJob != null) {
				selectedJob = FaDataStores.getInstance().jobStore.get(selectedJob.getUuid());
			}
			// A flagged substate clears both selections and posts the sync event.
			if (selectedJob != null && selectedJob.isSubstateFlagged()) {
				clear();
			}
		}

		/**
		 * Select a Job.
		 * @param jobUuid  UUID of the job.
		 */
		public void selectJob(String jobUuid) {
			if (jobUuid != null) {
				Job job = FaDataStores.getInstance().jobStore.get(jobUuid);
				selectedJob = job;
				// If the job has no current slot, the job stays selected with no time slot.
				Model currentTimeSlot = null;
				try {
					currentTimeSlot = (job != null) ? job.getCurrentTimeSlot() : null;
				} catch (Exception e) {
					// a job without slots has no current one
				}
				if (currentTimeSlot != null) {
					selectSlotAndJob(currentTimeSlot.getUuid(), jobUuid);
				} else {
					selectedTimeSlot = null;
					postSyncEvent();
				}
				selectedUuid = null;
			} else {
				clear();
			}
		}

		/**
		 * Select a time slot.
		 * @param timeSlotUuid  UUID of the time slot.
		 */
		public void selectTimeSlot(String timeSlotUuid) {
			if (timeSlotUuid != null) {
				selectedTimeSlot = FaDataStores.getInstance().timeSlotStore.get(timeSlotUuid);
				// The job comes from the slot, not from a separate lookup.
				selectedJob = (selectedTimeSlot != null) ? selectedTimeSlot.getJob() : null;
				selectedUuid = null;
				postSyncEvent();
			} else {
				clear();
			}
		}

		/**
		 * Select a time slot and job (must be associated).
		 * @param timeSlotUuid  UUID of the time slot.
		 * @param jobUuid       UUID of the job.
		 */
		public void selectSlotAndJob(String timeSlotUuid, String jobUuid) {
			// Both UUIDs are required, or both selections are cleared. The association between
			// them is not checked.
			if (timeSlotUuid != null && jobUuid != null) {
				selectedTimeSlot = FaDataStores.getInstance().timeSlotStore.get(timeSlotUuid);
				selectedJob = FaDataStores.getInstance().jobStore.get(jobUuid);
				selectedUuid = null;
				postSyncEvent();
			} else {
				clear();
			}
		}
	}
}
