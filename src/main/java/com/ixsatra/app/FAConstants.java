package com.ixsatra.app;

import java.io.File;

/**
 * General constants used for all java components
 */
public class FAConstants {

    /**
     * Resolved once, when this class is first loaded, so the application context must already
     * exist by then; files go under the app's own external files directory.
     */
    public static final File ixsaTraDir = new File(FAApplication.getAppContext().getExternalFilesDir(null), "IxsaTra");
    /**
     * Sits inside ixsaTraDir, so both paths always share the same root.
     */
    public static final File viewJobDir = new File(ixsaTraDir, "ViewJob");

    //forms package application id
    public static String formsPackage = "com.ixsatra.forms";

    /**
     * Operations on a crew job.
     */
    public enum CREW_OPERATION {
        PICK,
        ADD,
        REMOVE,
        START,
        PAUSE,
        COMPLETE,
        REASSIGN,
        TRAVEL_START,
        TRAVEL_END,
        NONE
    }

    /**
     * Days of the week
     */
    public enum WEEK_DAY {
        MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, SUNDAY
    }

    /**
     * Activity events.
     */
    public enum ACTIVITY_EVENT {
        NOT_START_ACTIVITY
    }

    /**
     * Events for the sync service
     */
    public enum SYNC_EVENT {
        ATTACHMENT_CANCEL_UPLOAD,
        ATTACHMENT_ERROR,
        ATTACHMENT_MASS_DOWNLOAD_SUCCESS,
        ATTACHMENT_SUCCESS,
        ATTACHMENT_START,
        ATTACHMENT_START_PDF,
        AUTH_ERROR,
        AUTH_SUCCESS,
        SYNC_START,
        SYNC_DISMISS,
        SYNC_ERROR,
        SYNC_MESSAGE,
        SYNC_SUCCESS,
        SYNC_VIEW_AND_DISMISS,
        SYNC_PROGRESS,
        INITIAL_SYNC_COMPLETE,
        SYNC_PAGE_SUCCESS,
        SYNC_PAGE_ERROR,

        HISTORY_OF_ASSET_RETRIEVED,
        HISTORY_OF_LOCATION_RETRIEVED,
        HISTORY_OF_ASSET,
        HISTORY_OF_LOCATION,
        HISTORY_ERROR,
        SIGNATURE_SUCCESS,
        SIGNATURE_ERROR,

        JOB_ACTION,
        JOB_SELECTED,

        TIMESHEETS_SUCCESS,
        TIMESHEETS_ERROR
    }

    /**
     * Whether to show or hide the completed jobs.
     */
    public enum DISPLAY_COMPLETED_JOBS {
        /**
         * Only two choices; there is no setting that shows completed jobs some of the time.
         */
        ALWAYS,
        NEVER,
    }
}
