/*
 * Two value classes describe job state changes and crew member actions. Each defines equals and
 * hashCode over a subset of its fields, so events that differ only in other fields count as equal
 * in hash-based collections.
 */
package com.ixsatra.app.utils;

import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Events {
    public static class JobEvent {
        int vid;
        String stateName;
        long time;

        /**
         * stateName holds the text CrewUtils.describeStateInfo gives for the state, and time holds
         * the state's timestamp.
         */
        public JobEvent(int jobId, ActionLogProcessor.StateInfo state) {
            this.vid = jobId;
            this.stateName = CrewUtils.describeStateInfo(state);
            this.time = state.timestamp;
        }

        @Override
        public boolean equals(Object object) {
            // Equality uses time and stateName only, and vid is ignored, so two jobs' events with
            // the same state and time are equal. hashCode sums the same two fields' hashes, which
            // keeps it consistent with equals.
            if (!(object instanceof JobEvent)) {
                return false;
            }
            boolean sameTime;
            boolean sameAction;
            sameTime = this.time == ((JobEvent) object).time;
            sameAction = this.stateName.equals(((JobEvent) object).stateName);
            return sameTime && sameAction;
        }

        @Override
        public int hashCode() {
            int result = 0;
            result += HashCodeUtils.hashCodeOf(time);
            result += HashCodeUtils.hashCodeOf(stateName);
            return result;
        }

        @Override
        public String toString() {
            // Locale.US keeps the number in ASCII digits on any device locale.
            return String.format(Locale.US, "<JobEvent state: %s when: %d>", stateName, time);
        }
    }

    public static class CrewEvent {
        public long time;
        final int vid;
        final String userRef;
        final String who;
        String reason;
        String state;
        final String action;

        public CrewEvent(int jobVid, String crewMemberRef, String name, String action, long time, String reason) {
            super();
            this.vid = jobVid;
            this.userRef = crewMemberRef;
            this.who = name;
            this.action = action;
            this.time = time;
            this.reason = reason;
        }

        public void applyJson(JSONObject json) throws JSONException {
            // Only reason and time change, and only when their keys are present; getLong throws
            // JSONException if time cannot be read as a number. time takes part in hashCode, so
            // changing it changes the hash of an event already stored in a hash-based collection.
            if (json.has("reason")) reason = json.getString("reason");
            if (json.has("time")) time = json.getLong("time");
        }

        @Override
        public boolean equals(Object object) {
            // Equality uses vid, time and state. The hash uses the same fields.
            if (!(object instanceof CrewEvent)) {
                return false;
            }
            boolean sameVid;
            boolean sameTime;
            boolean sameState;
            sameVid = this.vid == ((CrewEvent) object).vid;
            sameTime = this.time == ((CrewEvent) object).time;
            sameState = Objects.equals(this.state, ((CrewEvent) object).state);
            return sameVid && sameTime && sameState;
        }

        @Override
        public int hashCode() {
            int result = 0;
            result += HashCodeUtils.hashCodeOf(vid);
            result += HashCodeUtils.hashCodeOf(time);
            result += HashCodeUtils.hashCodeOf(state);
            return result;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "<CrewEvent vid: %d userRef: %s who: %s action: %s state: %s when: %d>", vid, userRef, who, action, state, time);
        }
    }
}
