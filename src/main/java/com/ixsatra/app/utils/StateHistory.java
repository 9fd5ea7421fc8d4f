/*
 * Builds a job's state history from its action log through ActionLogProcessor: one event list for
 * the job and one per crew, keyed by vuuid. It then sums time spent in transit or in active states
 * by pairing each event that enters such a state with the next event that leaves it. Creation does
 * not throw when processing fails; it records the action log, the uuid and the exception, and
 * returns whatever was added so far. StateHistoryEvent can be passed through a Parcel.
 */
package com.ixsatra.app.utils;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.data.models.Job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import hirondelle.date4j.DateTime;

public class StateHistory {
    private List<StateHistoryEvent> jobEvents = new ArrayList<>();
    private final Map<String, List<StateHistoryEvent>> crewEvents = new HashMap<>();

    private StateHistory() {
    }

    /**
     * Crew events are added before job events, so if the job events fail, the crew events are kept
     * and the job list stays empty.
     */
    public static StateHistory create(Job job) {
        StateHistory history = new StateHistory();
        try {
            ActionLogProcessor processor = new ActionLogProcessor(job);
            history.addCrewEvents(processor.getCrewEvents());
            history.addJobEvents(processor.getJobEvents());
        } catch (Exception e) {
            CrashReporting.recordKey("action_log", job.getActionLog().toString());
            CrashReporting.recordKey("activity_ref", job.getUuid());
            CrashReporting.recordException(e);
        }
        return history;
    }

    /**
     * Every vuuid gets a list, even one whose events were all declined, so getCrewEvents returns
     * an empty list for it rather than null.
     */
    private void addCrewEvents(Map<String, List<Events.CrewEvent>> crewEvents) {
        for (String vuuid : crewEvents.keySet()) {
            this.crewEvents.put(vuuid, new ArrayList<>());
            for (Events.CrewEvent crewEvent : crewEvents.get(vuuid)) {
                // Any state containing "declined" anywhere is dropped.
                if (!crewEvent.state.contains("declined")) {
                    this.crewEvents.get(vuuid).add(new StateHistoryEvent(crewEvent));
                }
            }
        }
    }

    private void addJobEvents(List<Events.JobEvent> jobEvents) {
        if (jobEvents != null){
            for (Events.JobEvent jobEvent : jobEvents) {
                this.jobEvents.add(new StateHistoryEvent(jobEvent));
            }
        }
    }

    public List<StateHistoryEvent> getJobEvents() {
        return jobEvents;
    }

    /**
     * Returns the internal list itself, or null for a vuuid the processor never reported.
     */
    public List<StateHistoryEvent> getCrewEvents(String vuuid) {
        return crewEvents.get(vuuid);
    }

    public static class StateHistoryEvent implements Parcelable {
        public long timestamp;
        public String state;
        public String extra;
        public int vehicleId;

        /**
         * Only crew events carry extra, taken from the reason; job events leave it null.
         */
        private StateHistoryEvent(Events.CrewEvent event) {
            this.timestamp = event.time;
            this.state = event.state;
            this.extra = event.reason;
            this.vehicleId = event.vid;
        }

        private StateHistoryEvent(Events.JobEvent event){
            this.vehicleId = event.vid;
            this.timestamp = event.time;
            this.state = event.stateName;
        }

        public DateTime toDateTime() {
            // Treats timestamp as epoch seconds, matching the division by 60 in getActiveMinutes.
            return DateUtils.fromEpochSeconds(this.timestamp);
        }

        public boolean isInTransit() {
            return state.contains("in_transit");
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "<StateHistoryEvent vid: %d state: %s, when: %d>", vehicleId, this.state, this.timestamp);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order long, string, string, int must match the read order in the Parcel
            // constructor, or fields are read shifted.
            ParcelUtils.writeLong(dest, this.timestamp);
            ParcelUtils.writeString(dest, this.state);
            ParcelUtils.writeString(dest, this.extra);
            ParcelUtils.writeInt(dest, this.vehicleId);
        }

        public static final Parcelable.Creator<StateHistoryEvent> CREATOR = new Parcelable.Creator<StateHistoryEvent>() {
            @Override
            public StateHistoryEvent createFromParcel(Parcel source) {
                return new StateHistoryEvent(source);
            }

            @Override
            public StateHistoryEvent[] newArray(int size) {
                return new StateHistoryEvent[size];
            }
        };

        private StateHistoryEvent(Parcel in) {
            this.timestamp = ParcelUtils.readPrimitiveLong(in);
            this.state = ParcelUtils.readString(in);
            this.extra = ParcelUtils.readString(in);
            this.vehicleId = ParcelUtils.readInt(in);
        }
    }

    /**
     * A null vuuid selects the job events. An in_transit event opens a span only if none is open,
     * and the next event without in_transit closes it. The result is in the timestamps' unit, with
     * no rounding. A span still open at the end is not counted, and null is returned when no span
     * ever closed. Events are used in list order, so the durations are positive only if timestamps
     * ascend. Example: in_transit 100, in_transit 150, arrived 400, in_transit 500 gives 300.
     */
    public Long getTransitTime(String vuuid) {
        List<StateHistoryEvent> events;
        if (vuuid == null) {
            events = jobEvents;
        } else {
            events = crewEvents.get(vuuid);
        }

        if (events == null || events.size() == 0) {
            return null;
        }

        long last = 0;
        Long totalInTransitTime = null;
        boolean inTransit = false;

        for (StateHistoryEvent historyEvent : events) {
            // Reaches the else branch only for an in_transit event while no span is open.
            if (inTransit || !historyEvent.state.contains("in_transit")) {

                if (inTransit && !historyEvent.state.contains("in_transit")) {
                    long thisDuration = historyEvent.timestamp - last;
                    if (totalInTransitTime == null) {
                        totalInTransitTime = thisDuration;
                    } else {
                        totalInTransitTime += thisDuration;
                    }
                    inTransit = false;
                }

            } else {
                last = historyEvent.timestamp;
                inTransit = true;
            }
        }

        return totalInTransitTime;
    }

    /**
     * Same pairing as getTransitTime, but states match by the "active" prefix and the seconds
     * total becomes minutes. A remainder above 30 rounds up, so exactly 30 rounds down: 90 s gives
     * 1, 91 s gives 2. Example: active 0, active_x 60, idle 211 is 211 s, which is 3 min with 31
     * left over, so 4.
     */
    public Long getActiveMinutes(String vuuid) {
        List<StateHistoryEvent> events;

        if (vuuid == null) {
            events = jobEvents;
        } else {
            events = crewEvents.get(vuuid);
        }

        if (events == null || events.size() == 0) {
            return null;
        }

        long last = 0;
        Long totalActiveTime = null;
        boolean active = false;

        for (StateHistoryEvent historyEvent : events) {
            if (!(active || historyEvent.state.startsWith("active"))) {
                continue;
            }

            if (active && !historyEvent.state.startsWith("active")) {
                long thisDuration = historyEvent.timestamp - last;

                if (totalActiveTime == null) {
                    totalActiveTime = thisDuration;
                } else {
                    totalActiveTime += thisDuration;
                }

                active = false;
                continue;

            }

            // A second active event while a span is open keeps the first start time.
            if (!active) {
                last = historyEvent.timestamp;
                active = true;
            }
        }

        if (totalActiveTime != null) {
            long rem = totalActiveTime % 60;
            totalActiveTime = totalActiveTime / 60;

            if (rem > 30) {
                ++totalActiveTime;
            }
        }

        return totalActiveTime;
    }
}
