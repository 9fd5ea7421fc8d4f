/*
 * Checks the crew state rules one CrewMember follows and the job-level state, times and event
 * history that ActionLogProcessor derives from per-member JSON action logs. Each log maps a member
 * id to an array of entries with "what" and "ts", plus extras such as "time", "reason" or an
 * edit's "vid_ref" and "values". The middle test appends to the same log object and builds a fresh
 * processor, so the second result reflects the longer log.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixsatra.app.Exceptions;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Crew state rules (CrewMember) and the job state that the action log gives (ActionLogProcessor).
 */
@RunWith(RobolectricTestRunner.class)
public class CrewStateTest {

    /**
     * Builds one action-log entry; "who" is always u1, even in u2's and u9's arrays.
     * JSONObject.put returns the same object, so callers chain extra fields onto it.
     */
    private static JSONObject entry(String what, long ts) throws Exception {
        return new JSONObject().put("what", what).put("ts", ts).put("who", "u1");
    }

    @Test
    public void crewMemberMovesThroughScheduleStartPauseTravelAndComplete() throws Exception {
        CrewMember m = new CrewMember(null, "u1");
        assertTrue(m.canSchedule());
        // Starting needs a prior schedule, so start must throw CrewMemberCantBeStartedException;
        // fail is reached only if it returns normally.
        try {
            m.start(50);
            fail("a member who was never scheduled can't start");
        } catch (Exceptions.CrewMemberCantBeStartedException expected) {
        }

        m.schedule(100);
        assertTrue(m.isScheduled() && m.canStart() && m.canDecline() && !m.canPause());
        m.start(200);
        assertTrue(m.isStarted() && m.canPause());
        assertFalse(m.canStartTravel(null)); // not while working, unless the job's workflow allows it
        m.pause(300);
        assertTrue(m.isPaused());
        // Travel may begin from the paused state, and while in transit the member can't complete.
        m.startTravel(310, null);
        assertTrue(m.isInTransit() && !m.canComplete());
        m.endTravel(430);
        // Travel ran 310 to 430, which is 120 seconds; the expected 2 means travel time is
        // reported in minutes.
        assertEquals(Long.valueOf(2), m.getTravelTime());
        m.complete(500);
        assertTrue(m.isDone() && m.canDecline());
        // The pause and travel leave the first start time of 200 in place.
        assertEquals(200, m.getStartedAt());
        assertEquals(500, m.getEndedAt());

        CrewMember noShow = new CrewMember(null, "u2");
        noShow.schedule(100);
        // Completing straight from scheduled, with no start, marks a no-show.
        noShow.complete(200);
        assertTrue(noShow.isNoShow());
        // After removal the member can be scheduled again, and rescheduling clears the removed
        // flag.
        noShow.remove(true, 300);
        assertTrue(noShow.isRemoved() && noShow.canSchedule());
        noShow.schedule(400);
        assertTrue(noShow.isScheduled() && !noShow.isRemoved());
    }

    @Test
    public void actionLogGivesJobStateTimesAndHistory() throws Exception {
        JSONObject log = new JSONObject();
        log.put("u1", new JSONArray()
                .put(entry("add", 100).put("time", 100))
                .put(entry("start", 200))
                .put(entry("pause", 300).put("reason", "lunch")));
        log.put("u2", new JSONArray()
                .put(entry("add", 150).put("time", 150))
                .put(entry("start", 250))
                .put(entry("complete", 400)));

        ActionLogProcessor.ActionLogResult r = new ActionLogProcessor(log).process();
        // Started is the earliest start across members (u1's 200 before u2's 250). Completed stays
        // 0 because u1 is not done. Recent is the latest ts in any log, u2's complete at 400.
        assertEquals(2, r.state); // paused: u1 paused, u2 done
        assertEquals(200, r.startedDatetime);
        assertEquals(300, r.pausedDatetime);
        assertEquals(0, r.completedDatetime);
        assertEquals(400, r.recentDatetime);

        // A second processor is queried without calling process(), so these checks need the crew
        // map and event lists to be filled without it.
        ActionLogProcessor p = new ActionLogProcessor(log);
        assertTrue(p.getCrewMap().get("u1").isPaused());
        assertTrue(p.getCrewMap().get("u2").isDone());
        // Index 2 is u1's third entry, the pause, which carries its "reason".
        Events.CrewEvent pause = p.getCrewEvents().get("u1").get(2);
        assertEquals("paused", pause.state);
        assertEquals("lunch", pause.reason);
        List<Events.JobEvent> jobEvents = p.getJobEvents();
        // The job history opens with "scheduled" from the adds and then "active" from the first
        // start.
        assertEquals("scheduled", jobEvents.get(0).stateName);
        assertEquals("active", jobEvents.get(1).stateName);
        assertEquals("paused", jobEvents.get(jobEvents.size() - 1).stateName);

        // An edit moves u1's start (entry 1); the last member done completes the job.
        log.getJSONArray("u1").put(entry("edit", 450).put("vid_ref", 1).put("values", new JSONObject().put("time", 180)));
        log.getJSONArray("u1").put(entry("complete", 500));
        r = new ActionLogProcessor(log).process();
        // With u1 complete as well, every member is done and the job reaches state 4. The edit
        // points at u1's entry 1 and sets its time to 180, so the started time becomes 180 instead
        // of 200. The completed time is the last completion, 500.
        assertEquals(4, r.state);
        assertEquals(180, r.startedDatetime);
        assertEquals(500, r.completedDatetime);
    }

    @Test
    public void declinedCrewFlagsTheJobAndEntriesOutOfOrderAreSkipped() throws Exception {
        JSONObject log = new JSONObject();
        log.put("u1", new JSONArray().put(entry("add", 100)).put(entry("decline", 110)));
        // u9 has a start but was never added, so that entry is skipped and u9 stays at state code
        // 0.
        log.put("u9", new JSONArray().put(entry("start", 120)));

        ActionLogProcessor p = new ActionLogProcessor(log);
        ActionLogProcessor.ActionLogResult r = p.process();
        // The job state stays 1, the same as for an empty log, and the decline shows up only as
        // substate 2.
        assertEquals(1, r.state);
        assertEquals(2, r.substate);
        assertTrue(p.getCrewMap().get("u1").hasDeclined());
        assertEquals(0, p.getCrewMap().get("u9").getStateCode());
        assertEquals(1, new ActionLogProcessor(new JSONObject()).process().state);
    }
}
