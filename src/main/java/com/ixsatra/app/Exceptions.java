package com.ixsatra.app;

import java.io.IOException;

/**
 * Holder for the app's checked exceptions; each is a static nested class, so no Exceptions
 * instance is needed.
 */
public class Exceptions
{

    public static class ActionLogInconsistencyException extends  Exception
    {
        public ActionLogInconsistencyException(String message) {
            super(message);
        }
    }

    // Thrown when a state change can't be edited
    public static class StateChangeCantBeEditedException extends Exception
    {
        public StateChangeCantBeEditedException(String message) {
            super(message);
        }
    }

    // Thrown when job can't be started
    public static class JobCantBeStartedException extends Exception {}

    // Thrown when job can't be paused
    public static class JobCantBePausedException extends Exception {}

    // Thrown when job can't be completed
    public static class JobCantBeCompletedException extends Exception {}

    // Thrown when job can't be declined
    public static class JobCantBeDeclinedException extends Exception {}

    // Thrown when job can't be reassigned
    public static class JobCantBeReassignedException extends Exception {
        public JobCantBeReassignedException(String message) {
            super(message);
        }
    }

    // Thrown when job state history can't be generated
    public static class JobStateHistoryCantBeGeneratedException extends Exception {}

    // Thrown when crew member can't start
    public static class CrewMemberCantBeStartedException extends Exception {}

    // Thrown when crew member can't pause
    public static class CrewMemberCantBePausedException extends Exception {}

    // Thrown when crew member can't be completed
    public static class CrewMemberCantBeCompletedException extends Exception {}

    // Thrown when crew member can't be added
    public static class CrewMemberCantBeAddedException extends Exception {
        public CrewMemberCantBeAddedException(String message) {
            super(message);
        }
    }

    // Thrown when crew member can't be removed
    public static class CrewMemberCantBeRemovedException extends Exception
    {
        /**
         * The no-argument form leaves getMessage() null.
         */
        public CrewMemberCantBeRemovedException() {}
        public CrewMemberCantBeRemovedException(String message) {
            super(message);
        }
    }

    // Thrown when crew member can't be declined
    public static class CrewMemberCantBeDeclinedException extends Exception {}

    // Thrown when crew member can't be undeclined
    public static class CrewMemberCantBeUndeclinedException extends Exception {}

    // Thrown when crew member can't be scheduled
    public static class CrewMemberCantBeScheduledException extends Exception {}

    // Thrown when crew member can't start travelling
    public static class CrewMemberCantStartTravellingException extends Exception {}

    // Thrown when crew member can't end travelling
    public static class CrewMemberCantEndTravellingException extends Exception {}

    /**
     * subtype is not set by the constructor; it stays null until the throwing code fills it in.
     */
    public static class SyncConflictException extends Exception
    {
        public String subtype;
        public SyncConflictException(String message) {
            super(message);
        }
    }

    /**
     * Only the message is set on construction; the other public fields stay null until assigned,
     * so readers must check each for null.
     */
    public static class SyncBackendOriginatedException extends Exception
    {

        public String subtype;
        public Integer errorCode;
        public String errorMessage;
        public Integer serverErrorCode;
        public String serverErrorMessage;

        public SyncBackendOriginatedException(String message)
        {
            super(message);
            this.serverErrorCode = null;
            this.serverErrorMessage = null;
        }
    }

    /**
     * Being an IOException, this is also caught by any handler for IOException; its message is
     * always the same.
     */
    public static class NetworkSignOnRequiredException extends IOException
    {
        public NetworkSignOnRequiredException() { super("Network sign on required"); }
    }

    public static class TaskGroupInconsistencyException extends Exception
    {
        public TaskGroupInconsistencyException(String message)
        {
            super(message);
        }
    }
}
