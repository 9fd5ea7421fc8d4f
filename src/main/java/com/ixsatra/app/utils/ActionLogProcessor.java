package com.ixsatra.app.utils;

import android.util.Log;

import com.ixsatra.app.data.models.Job;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Replays a job's action_log (written for this build from its callers: Job, CrewMember, Events,
 * StateHistory, Migrations and the slot list). The log holds one array per crew member, keyed by the
 * member's uuid; each entry has "ts" (epoch seconds), "who", "what" and its details ("time" of an
 * "add", "reason" of a "pause", "vid_ref" and "values" of an "edit"). An "edit" changes the
 * member's vid_ref-th entry, counted without the edits. All entries are then applied in time order
 * to the members' crew states, from which the job's state, substate and times follow.
 */
public class ActionLogProcessor {

    private static final String TAG = "ActionLogProcessor";

    /**
     * A crew or job state: code (0 none, 1 scheduled, 2 started, 3 paused, 4 done, 5 no-show),
     * flags (2 declined, 8 removed, 0x10 in transit) and the time of the last change.
     */
    public static class StateInfo {
        public int stateCode;
        public int stateFlags;
        public long timestamp;

        public StateInfo(int stateCode, int stateFlags, long timestamp) {
            this.stateCode = stateCode;
            this.stateFlags = stateFlags;
            this.timestamp = timestamp;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "<StateInfo %s when: %d>", CrewUtils.describeState(stateCode, stateFlags), timestamp);
        }
    }

    /**
     * The job's state (1 not started, 2 paused, 3 active, 4 completed), substate (2 when every
     * crew member declined) and times, in epoch seconds, 0 when unset.
     */
    public static class ActionLogResult {
        public int state = 1;
        public int substate = 0;
        public long startedDatetime;
        public long pausedDatetime;
        public long completedDatetime;
        public long recentDatetime;
    }

    private final Job job;
    private final JSONObject actionLog;

    private Map<String, CrewMember> crewMap;
    private Map<String, List<Events.CrewEvent>> crewEvents;
    private List<Events.JobEvent> jobEvents;
    private ActionLogResult result;

    public ActionLogProcessor(Job job) {
        this.job = job;
        this.actionLog = job.getActionLog();
    }

    public ActionLogProcessor(JSONObject actionLog) {
        this.job = null;
        this.actionLog = actionLog;
    }

    /**
     * Quotes keep their log in the same form as jobs.
     */
    public ActionLogProcessor(JSONObject actionLog, boolean isQuote) {
        this(actionLog);
    }

    public ActionLogResult process() {
        if (result == null) {
            replay();
        }
        return result;
    }

    public Map<String, CrewMember> getCrewMap() {
        return process() != null ? crewMap : null;
    }

    public Map<String, List<Events.CrewEvent>> getCrewEvents() {
        process();
        return crewEvents;
    }

    public List<Events.JobEvent> getJobEvents() {
        process();
        return jobEvents;
    }

    private void replay() {
        crewMap = new LinkedHashMap<>();
        crewEvents = new LinkedHashMap<>();
        jobEvents = new ArrayList<>();
        result = new ActionLogResult();
        List<Events.CrewEvent> all = new ArrayList<>();

        if (actionLog != null) {
            Iterator<String> keys = actionLog.keys();
            while (keys.hasNext()) {
                String member = keys.next();
                JSONArray entries = actionLog.optJSONArray(member);
                if (entries == null) {
                    continue;
                }
                crewMap.put(member, new CrewMember(job, member));
                List<Events.CrewEvent> events = new ArrayList<>();
                crewEvents.put(member, events);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.optJSONObject(i);
                    if (entry == null) {
                        continue;
                    }
                    String what = entry.optString("what");
                    if (what.equals("edit")) {
                        int vid = entry.optInt("vid_ref", -1);
                        JSONObject values = entry.optJSONObject("values");
                        if (vid >= 0 && vid < events.size() && values != null) {
                            try {
                                events.get(vid).applyJson(values);
                            } catch (Exception e) {
                                Log.w(TAG, "edit not applied: " + entry, e);
                            }
                        }
                        continue;
                    }
                    long time = entry.has("time") ? entry.optLong("time") : entry.optLong("ts");
                    String reason = entry.isNull("reason") ? null : entry.optString("reason");
                    Events.CrewEvent event = new Events.CrewEvent(events.size(), member, entry.optString("who", null), what, time, reason);
                    events.add(event);
                    all.add(event);
                }
            }
        }

        // Stable: events at the same time keep their order in the log.
        Collections.sort(all, (a, b) -> Long.compare(a.time, b.time));

        int lastState = -1;
        int lastSubstate = -1;
        for (Events.CrewEvent event : all) {
            CrewMember member = crewMap.get(event.userRef);
            try {
                apply(member, event);
            } catch (Exception e) {
                // An entry that doesn't fit the member's state (e.g. after an edit moved it) is skipped.
                Log.w(TAG, "skipped " + event, e);
            }
            event.state = CrewUtils.describeMember(member);
            result.recentDatetime = Math.max(result.recentDatetime, event.time);

            updateJobState();
            if (result.state != lastState || result.substate != lastSubstate) {
                lastState = result.state;
                lastSubstate = result.substate;
                jobEvents.add(new Events.JobEvent(jobEvents.size(), new StateInfo(crewCodeOf(result.state), result.substate, event.time)));
            }
        }
    }

    private static void apply(CrewMember member, Events.CrewEvent event) throws Exception {
        long ts = event.time;
        switch (event.action) {
            case "add":
                member.schedule(ts);
                break;
            case "start":
                member.start(ts);
                break;
            case "pause":
                member.pause(ts);
                break;
            case "complete":
                member.complete(ts);
                break;
            case "decline":
                member.decline(ts);
                break;
            case "undecline":
                member.undecline(ts);
                break;
            case "remove":
                member.remove(true, ts);
                break;
            case "begin_travel":
                // The permission was checked when the entry was logged.
                member.startTravelWithPermission(ts, true);
                break;
            case "end_travel":
                member.endTravel(ts);
                break;
            default:
                break;
        }
    }

    /**
     * Active while a member works, else paused while one is paused, else completed once every
     * member still on the crew is done or a no-show.
     */
    private void updateJobState() {
        boolean started = false, paused = false, finished = false, open = false;
        int members = 0, declined = 0;
        long startedAt = 0, pausedAt = 0, endedAt = 0;
        for (CrewMember m : crewMap.values()) {
            if (m.isRemoved() || m.getStateCode() == 0) {
                continue;
            }
            members++;
            if (m.hasDeclined()) {
                declined++;
            }
            started |= m.isStarted();
            paused |= m.isPaused();
            if (m.isDone() || m.isNoShow()) {
                finished = true;
            } else {
                open = true;
            }
            if (m.getStartedAt() > 0 && (startedAt == 0 || m.getStartedAt() < startedAt)) {
                startedAt = m.getStartedAt();
            }
            pausedAt = Math.max(pausedAt, m.getPausedAt());
            endedAt = Math.max(endedAt, m.getEndedAt());
        }

        if (started) {
            result.state = 3;
        } else if (paused) {
            result.state = 2;
        } else if (finished && !open) {
            result.state = 4;
        } else {
            result.state = 1;
        }
        result.substate = members > 0 && declined == members ? 2 : 0;
        result.startedDatetime = startedAt;
        result.pausedDatetime = result.state == 2 ? pausedAt : 0;
        result.completedDatetime = result.state == 4 ? endedAt : 0;
    }

    /**
     * Job events are described with the crew codes: 1 scheduled, 2 active, 3 paused, 4 completed.
     */
    private static int crewCodeOf(int jobState) {
        switch (jobState) {
            case 2:
                return 3;
            case 3:
                return 2;
            default:
                return jobState;
        }
    }
}
