package com.ixsatra.app.jobs;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.TimeSlot;

import org.json.JSONArray;
import org.json.JSONObject;

/** A customer's job with one scheduled slot, put into the local stores as a sync leaves them. */
public final class JobTestData {
    final Customer customer;
    final Location location;
    final Job job;
    final TimeSlot slot;

    JobTestData() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        location = dock4(null, null);
        customer = stores.customerStore.get(location.getCustomerRef());
        job = stores.jobStore.createForLocation(location, null, false);
        slot = slot(job, 1_700_000_000L);
    }

    /** The customer Harbour Works's location Dock 4, placed at lat, lng where they are given. */
    public static Location dock4(Double lat, Double lng) {
        FaDataStores stores = FaDataStores.getInstance();
        Customer customer = stores.customerStore.createCustomer("Harbour Works", "office@harbour.example",
                "555 0100", null, null, true, false, new JSONArray());
        return stores.locationStore.createLocation(customer, "Dock 4", "Quay Road", "Portside",
                null, null, "PS1", 0, lat, lng, lat != null, new JSONArray());
    }

    /** A job at Dock 4 (placed at lat, lng where they are given). */
    public static Job job(Double lat, Double lng) {
        return FaDataStores.getInstance().jobStore.createForLocation(dock4(lat, lng), null, false);
    }

    /** The signed-in user's hour on the job from start (in seconds). */
    public static TimeSlot slot(Job job, long start) throws Exception {
        TimeSlot slot = new TimeSlot(new JSONObject().put("uuid", "slot-" + job.getUuid())
                .put("activity_ref", job.getUuid()).put("user_ref", FAApplication.getSettings().getUserUuid())
                .put("start_datetime", start).put("duration", 3600));
        FaDataStores.getInstance().timeSlotStore.insertModel(slot);
        return slot;
    }

    /** A crew member's user, as the user store holds the signed-in user's colleagues. */
    static void user(String uuid, String name) throws Exception {
        FaDataStores.getInstance().userStore.insertFromJson(new JSONObject().put("uuid", uuid).put("user_name", name));
    }

    static JSONObject entry(String what, long ts, String who) throws Exception {
        return new JSONObject().put("what", what).put("ts", ts).put("who", who);
    }
}
