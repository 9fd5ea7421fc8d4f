/*
 * Turns a job's scheduled-slot JSON into `TimeSlot` records and saves them. `buildSlots` reads the
 * "current" object, whose keys are timeslot uuids. For each slot it emits one record per listed
 * user, or a single unassigned record when the users array is empty, stamping each with job fields
 * and that crew member's state. It then sorts the records and numbers their positions so that
 * slots sharing a start time share a position. `saveSlots` builds the records and writes them to
 * the time slot store; on failure it records the raw data with crash reporting and rethrows.
 */
package com.ixsatra.app.utils;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TimeSlot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeSlotProcessor
{
    Job job;
    JSONObject jobData;

    /**
     * Constructor that takes in a Job record object that the TimeSlots will be
     * bound to and reads the scheduled slots from it.
     *
     * @throws Exception
     */
    public TimeSlotProcessor(Job record) throws Exception
    {
        job = record;
        // `getScheduledSlots` can throw, which is why this constructor declares `Exception`.
        jobData = record.getScheduledSlots();
    }

    /**
     * Constructor that takes in a Job record object and the scheduled slots
     * data to build the TimeSlot objects from.
     */
    public TimeSlotProcessor(Job record, JSONObject data)
    {
        job = record;
        jobData = data;
    }

    /**
     * Builds up the TimeSlot store data, which needs to be saved, using
     * saveSlots.
     *
     * @throws Exception
     */
    public ArrayList<TimeSlot> buildSlots() throws Exception
    {
        ArrayList<TimeSlot> slots = new ArrayList<>();
        // Get the "current" part of Json data
        JSONObject mainSlot = jobData.getJSONObject("current");

        // How big is mainSlot
        int max = JsonUtils.toMap(mainSlot).entrySet().size();

        // convert to map and make local copy
        Map<String, Object> mainSlotMap = JsonUtils.toMap(mainSlot);
        JSONObject slots_obj = new JSONObject(mainSlotMap);

        Iterator<String> timeslot_uuids_itr = slots_obj.keys();

        while (timeslot_uuids_itr.hasNext())
        {
            String timeslot_uuid = timeslot_uuids_itr.next();
            JSONObject this_slot_obj = slots_obj.getJSONObject(timeslot_uuid);

            // `getJSONArray` throws if a slot has no "users" key, which aborts the whole build.
            int size = this_slot_obj.getJSONArray("users").length();
            if (size > 0)
            {

                for (int i = 0; i < size; i++)
                {
                    JSONObject construct = new JSONObject();
                    construct.put("uuid", timeslot_uuid);
                    construct.put("start_datetime",
                            this_slot_obj.get("datetime"));
                    construct.put("duration", this_slot_obj.get("duration"));
                    construct.put("activity_ref", this.job.getUuid());
                    construct.put("job_assignee_ref",
                            this.job.getAssigneeRef());
                    construct.put("user_ref", this_slot_obj
                            .getJSONArray("users").get(i));
                    construct.put("timeslot_in_job", max);

                    // The cast expects each users entry to be a string; the same value is used to
                    // look up the member's state and substate.
                    String user_ref = (String) this_slot_obj
                            .getJSONArray("users").get(i);

                    construct.put("state", this.job.getCrewMemberStateCode(user_ref));
                    construct.put("substate", this.job.getCrewMemberStatus(user_ref));

                    slots.add(new TimeSlot(construct));
                }
            }
            else
            {
                JSONObject construct = new JSONObject();
                construct.put("uuid", timeslot_uuid);
                construct
                        .put("start_datetime", this_slot_obj.get("datetime"));
                construct.put("duration", this_slot_obj.get("duration"));
                construct.put("activity_ref", this.job.getUuid());
                construct.put("job_assignee_ref", this.job.getAssigneeRef());
                // An unassigned slot stores an empty JSON array as `user_ref` instead of a string,
                // and fixes state and substate at 1 and 0 instead of looking them up.
                construct.put("user_ref", new JSONArray());
                construct.put("timeslot_in_job", max);

                construct.put("state", 1);
                construct.put("substate", 0);

                slots.add(new TimeSlot(construct));
            }
        }

        // Hack to fix position of slots if they are at the same time
        if (slots.size() > 1)
        {
            long startTime = 0;
            int postion = 1;

            // Uses `TimeSlot`'s `Comparable` ordering; the position pass below only groups ties if
            // equal start times end up next to each other.
            Collections.sort(slots);

            // Position goes up by one for each new distinct start time in sorted order; for
            // example, start times 100, 100, 200, 200, 300 get positions 1, 1, 2, 2, 3.
            for (int i = 0; i < slots.size(); i++)
            {
                if (i > 0)
                {
                    if (startTime == slots.get(i).getStartDatetime())
                    {
                        slots.get(i).setTimeslotPosition(postion);
                    }
                    else
                    {
                        postion++;

                        startTime = slots.get(i).getStartDatetime();

                        slots.get(i).setTimeslotPosition(postion);
                    }

                }
                else
                {
                    slots.get(i).setTimeslotPosition(postion);
                    startTime = slots.get(i).getStartDatetime();
                }
            }
        }
        else if (slots.size() == 1)
        {
            // Reached with exactly one record.
            slots.get(0).setTimeslotPosition(1);
        }

        return slots;
    }

    public void saveSlots() throws Exception
    {
        try
        {
            // A null `jobData`, possible through the second constructor, means nothing is built or
            // saved.
            if (jobData != null)
            {
                ArrayList<TimeSlot> slots = buildSlots();
                FaDataStores stores = FaDataStores.getInstance();
                stores.timeSlotStore.saveAll(slots);
            }
        }
        catch (Exception e)
        {
            // Attaches the raw slot JSON to the crash report, then rethrows so the caller still
            // sees the failure.
            CrashReporting.recordKey("scheduled_slots",
                    jobData.toString());
            CrashReporting.recordException(e);
            throw e;
        }
    }
}
