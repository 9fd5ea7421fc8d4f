/*
 * Tests, under Robolectric, the rules that JobTimesData.CrewTimes, JobActions and Taxes apply to a
 * job's crew, times and money. Most tests build a job from an action log keyed by user uuid and
 * store it, adjust the shared Settings, run one rule, then check the result, the saved job or the
 * stores. Before each test, signIn makes u1 the signed-in user and creates the users u1 and u2.
 * Answering stands in for the UI: it answers each confirmation at once with a fixed code, and it
 * records what was asked and shown so tests can count prompts and messages.
 */
package com.ixsatra.app.jobs;

import static com.ixsatra.app.jobs.JobTestData.entry;
import static com.ixsatra.app.jobs.JobTestData.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.IUIConfirmationResponse;
import com.ixsatra.app.ui.IUIInputResponse;
import com.ixsatra.app.ui.IUIInteractionProvider;
import com.ixsatra.app.ui.IUISelectedCrewResponse;
import com.ixsatra.app.utils.CrewMember;
import com.ixsatra.app.utils.DateUtils;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules under a job's crew, times and money screens: edit rights and the cut-off, labor lines,
 * the crew actions of JobActions and the price, cost and profit totals.
 */
@RunWith(RobolectricTestRunner.class)
public class JobCrewRulesTest {

    /** Records what the actions ask and show; every confirmation is answered with one code. */
    private static final class Answering implements IUIInteractionProvider {
        /**
         * Ids passed to requestConfirmation, in call order; a test counts them to see how many
         * prompts an action raised.
         */
        final List<Integer> asked = new ArrayList<>();
        /**
         * Ids from showMessage and showNotice together, so one count covers both kinds of
         * feedback.
         */
        final List<Integer> shown = new ArrayList<>();
        /**
         * The code handed to every onConfirmed call; tests pick 0 or 1 to steer which branch the
         * action takes after its prompt.
         */
        final int answer;

        Answering(int answer) {
            this.answer = answer;
        }

        @Override public void showMessage(int id) { shown.add(id); }
        @Override public void showNotice(int id) { shown.add(id); }
        /**
         * The crew picker, removal confirmation and input request never call their response, so
         * any action path that waits on them stops there.
         */
        @Override public void assignCrew(Job job, String title, IUISelectedCrewResponse response) { }
        @Override public void confirmCrewRemoval(Job job, List<? extends CrewMember> removed, IUIConfirmationResponse response) { }
        @Override public void requestInput(int titleID, IUIInputResponse response) { }
        /**
         * The answer is given before this method returns, so the action goes on within the same
         * call, with no looper to idle.
         */
        @Override public void requestConfirmation(int id, IUIConfirmationResponse response) {
            asked.add(id);
            response.onConfirmed(answer);
        }
    }

    /**
     * The application-wide Settings, the same object the rules under test read; tests change it in
     * place.
     */
    private Settings settings;

    @Before
    public void signIn() throws Exception {
        // Settings is taken from the application before each test, so every setter below acts on
        // what the rules read.
        settings = FAApplication.getSettings();
        settings.setUserUuid("u1");
        user("u1", "Ann");
        user("u2", "Ben");
    }

    /**
     * Builds job "job-1" (job id 1001, assigned to u1) with the given log and inserts it into the
     * job store, so actions that reload or save the job find it.
     */
    private static Job job(JSONObject log) throws Exception {
        Job job = new Job(new JSONObject().put("uuid", "job-1").put("job_id", "1001")
                .put("assignee_ref", "u1").put("action_log", log));
        FaDataStores.getInstance().jobStore.insertModel(job);
        return job;
    }

    private static JSONArray added(String who) throws Exception {
        // Each crew log starts with an "add" entry at 100 that also carries a "time" of 100.
        return new JSONArray().put(entry("add", 100, who).put("time", 100));
    }

    @Test
    public void timesAreEditableWithTheRightOnlyByTheirMemberAndNotBeforeTheCutOff() throws Exception {
        // Today's start in epoch seconds. Ann's pause at this time falls after the cut-off, while
        // both starts at 200 seconds fall before it.
        long now = DateUtils.toEpochSeconds(DateUtils.today());
        Job job = job(new JSONObject()
                .put("u1", added("u1").put(entry("start", 200, "u1")).put(entry("pause", now, "u1")))
                .put("u2", added("u2").put(entry("start", 200, "u2")).put(entry("complete", 500, "u2"))));
        // The enable_edit_time_log workflow on the Job entity grants the right to edit time logs.
        // Without it, no crew times are editable, as the end of the test shows.
        settings.setEntities(new JSONObject().put("Job", new JSONObject()
                .put("workflows", new JSONObject().put("enable_edit_time_log", true))));

        JobTimesData.CrewTimes ann = null, ben = null;
        for (JobTimesData.CrewTimes ct : new JobTimesData(job).getCrewTimes()) {
            if (ct.getCrewMember().getUserId().equals("u1")) ann = ct;
            if (ct.getCrewMember().getUserId().equals("u2")) ben = ct;
        }
        assertTrue(ann.canEdit());
        // Ben has a complete entry, so his times are closed even with the right.
        assertFalse(ben.canEdit()); // done
        boolean oldOneLocked = false, recentOneOpen = false;
        for (int i = 0; i < ann.getActions().size(); i++) {
            // Actions without a time cannot be compared with the cut-off, so they are skipped.
            if (ann.getActions().get(i).time == null) continue;
            boolean beforeCutOff = ann.getActions().get(i).time.compareTo(
                    com.ixsatra.app.timesheets.TimeSheetsSettings.INSTANCE.getCutOffDate()) < 0;
            // Each flag is set as soon as one action proves it: an action before the cut-off that
            // is locked, or an action after it that is open.
            oldOneLocked |= beforeCutOff && !ann.canEditAction(i);
            recentOneOpen |= !beforeCutOff && ann.canEditAction(i);
        }
        assertTrue(oldOneLocked);
        assertTrue(recentOneOpen);

        // Clearing the entities removes the workflow, so the first crew times lose the right.
        settings.setEntities(new JSONObject());
        assertFalse(new JobTimesData(job).getCrewTimes().get(0).canEdit());
    }

    @Test
    public void aLaborLineNeedsARateAndOnlyTheFirstCarriesTheActiveMinutes() throws Exception {
        // Rate r1 pays 40. Only Cy (u3) is given it, and Ann keeps none.
        settings.setLaborRates(new JSONArray().put(new JSONObject().put("uuid", "r1").put("rate", "40").put("name", "Standard")));
        FaDataStores.getInstance().userStore.insertFromJson(new JSONObject().put("uuid", "u3")
                .put("user_name", "Cy").put("labor_rates", new JSONArray().put("r1")));
        // Both members run from 200 to 800, which is 600 seconds, or 10 active minutes.
        Job job = job(new JSONObject()
                .put("u1", added("u1").put(entry("start", 200, "u1")).put(entry("pause", 800, "u1")))
                .put("u3", added("u3").put(entry("start", 200, "u3")).put(entry("pause", 800, "u3"))));
        JobTimesData.CrewTimes ann = null, cy = null;
        for (JobTimesData.CrewTimes ct : new JobTimesData(job).getCrewTimes()) {
            if (ct.getCrewMember().getUserId().equals("u1")) ann = ct;
            if (ct.getCrewMember().getUserId().equals("u3")) cy = ct;
        }
        Answering ui = new Answering(0);
        // With no rate there is no line: the call returns null and shows one message.
        assertNull(ann.addLaborLine(ui)); // Ann has no labor rate
        assertEquals(1, ui.shown.size());

        assertNotNull(cy.addLaborLine(ui));
        assertNotNull(cy.addLaborLine(ui));
        // The first line Cy adds carries the 10 active minutes, and the second carries 0, so the
        // minutes are not counted twice.
        assertEquals(10, job.getLaborLinesForUser("u3").get(0).getMinutes());
        assertEquals(0, job.getLaborLinesForUser("u3").get(1).getMinutes());
    }

    @Test
    public void completingTheLastMemberGoesThroughTheCompletionPrompts() throws Exception {
        // u2 is already complete, which leaves u1 as the last member still working.
        Job job = job(new JSONObject()
                .put("u1", added("u1").put(entry("start", 200, "u1")))
                .put("u2", added("u2").put(entry("start", 200, "u2")).put(entry("complete", 500, "u2"))));
        Answering ui = new Answering(1);
        // Answering(1) gives code 1 to the single completion prompt, and u1 ends up done.
        JobActions.INSTANCE.completeCrew(job, job.getCrewMember("u1"), ui);
        assertEquals(1, ui.asked.size());
        assertTrue(job.getCrewMember("u1").isDone());
    }

    @Test
    public void anOpenTaskBlocksCompletingTheLastMember() throws Exception {
        Job job = job(new JSONObject()
                .put("u1", added("u1").put(entry("start", 200, "u1")))
                .put("u2", added("u2").put(entry("start", 200, "u2")).put(entry("complete", 500, "u2"))));
        FaDataStores stores = FaDataStores.getInstance();
        // An accomplished record ties the new task to the job. That open task stops completion
        // before any prompt is raised: nothing is asked, one message is shown and u1 stays undone.
        Task task = stores.taskStore.createTask("Inspection", "", false, BigDecimal.TEN, BigDecimal.ONE, false, 0, 0, new JSONArray());
        stores.accomplishedStore.createAccomplished(job.getUuid(), task.getUuid(), null, null, false, "",
                BigDecimal.TEN, BigDecimal.ONE, new JSONArray(), new JSONArray());
        Answering ui = new Answering(1);
        JobActions.INSTANCE.completeCrew(job, job.getCrewMember("u1"), ui);
        assertTrue(ui.asked.isEmpty());
        assertEquals(1, ui.shown.size());
        assertFalse(job.getCrewMember("u1").isDone());
    }

    @Test
    public void finishingATravellingMemberEndsTravelAndCompletesAtOneTime() throws Exception {
        // u1 started, paused at 300 and began travelling at 400, so u1 is in transit when
        // completed.
        Job job = job(new JSONObject()
                .put("u1", added("u1").put(entry("start", 200, "u1")).put(entry("pause", 300, "u1"))
                        .put(entry("begin_travel", 400, "u1")))
                .put("u2", added("u2")));
        JobActions.INSTANCE.completeCrew(job, job.getCrewMember("u1"), new Answering(1));
        CrewMember ann = job.getCrewMember("u1");
        assertTrue(ann.isDone() && !ann.isInTransit());
        JSONArray log = job.getActionLog().getJSONArray("u1");
        // The last two log entries are read by their "what" and "ts" fields. end_travel must come
        // right before complete, and both must share one timestamp.
        JSONObject end = log.getJSONObject(log.length() - 2), complete = log.getJSONObject(log.length() - 1);
        assertEquals("end_travel", end.getString("what"));
        assertEquals("complete", complete.getString("what"));
        assertEquals(end.getLong("ts"), complete.getLong("ts"));
    }

    @Test
    public void startingOnesOwnWorkClockedOutAsksAndClocksIn() throws Exception {
        // With clock-in and clock-out enabled, starting one's own work while clocked out asks one
        // question first. Code 0 answers it, after which the member is started and clocked in.
        settings.setCicoEnabled(true);
        Job job = job(new JSONObject().put("u1", added("u1")));
        Answering ui = new Answering(0);
        JobActions.INSTANCE.startCrew(job, job.getCrewMember("u1"), ui);
        assertEquals(1, ui.asked.size());
        assertTrue(job.getCrewMember("u1").isStarted());
        assertTrue(FaDataStores.getInstance().timeEntryStore.isClockedIn());
    }

    @Test
    public void priceCostAndProfitAddTasksAndLaborWithTheirTaxes() throws Exception {
        // Tax system 1 with rate index 1 at 10 percent. The task, priced 80.00 and costing 30.00,
        // and the labor rate both use index 1.
        settings.setTaxSystem(1);
        settings.setTaxRates("{\"1\": \"10\"}");
        JobTestData data = new JobTestData();
        FaDataStores stores = FaDataStores.getInstance();
        Task task = stores.taskStore.createTask("Inspection", "", false, new BigDecimal("80.00"), new BigDecimal("30.00"), true, 1, 0, new JSONArray());
        stores.accomplishedStore.createAccomplished(data.job.getUuid(), task.getUuid(), null, null, false, "",
                new BigDecimal("80.00"), new BigDecimal("30.00"), new JSONArray(), new JSONArray());
        // 90 minutes at rate 40 makes 1.5 hours times 40, or 60.00 net. Adding 10 percent tax
        // gives 66.00.
        data.job.addLaborLine("u1", new com.ixsatra.app.utils.LaborLine(new com.ixsatra.app.utils.LaborRate(
                new JSONObject().put("uuid", "r1").put("rate", "40").put("tax_index_1", 1)), 90));

        // compareTo is used because it ignores scale, so 80 and 80.00 count as equal. Item tax is
        // 10 percent of 80.00, or 8.00. Cost is the task's 30.00, since the labor rate sets no
        // cost. Profit is 80.00 plus 60.00 minus 30.00, which is 110.00.
        Taxes.TaxResult r = Taxes.calculateJobTaxes(data.job);
        assertEquals(0, new BigDecimal("80.00").compareTo(r.getNetItemsPrice()));
        assertEquals(0, new BigDecimal("8.00").compareTo(r.getTaxItemsPrice()));
        assertEquals(0, new BigDecimal("60.00").compareTo(r.getNetCrewPrice()));
        assertEquals(0, new BigDecimal("66.00").compareTo(r.getTotalCrewPrice()));
        assertEquals(0, new BigDecimal("30.00").compareTo(r.getTotalCost()));
        assertEquals(0, new BigDecimal("110.00").compareTo(r.getTotalProfit()));
    }
}
