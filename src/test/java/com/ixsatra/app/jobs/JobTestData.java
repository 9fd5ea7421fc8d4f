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
final class JobTestData {
    final Customer customer;
    final Location location;
    final Job job;
    final TimeSlot slot;

    JobTestData() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        customer = stores.customerStore.createCustomer("Harbour Works", "office@harbour.example",
                "555 0100", null, null, true, false, new JSONArray());
        location = stores.locationStore.createLocation(customer, "Dock 4", "Quay Road", "Portside",
                null, null, "PS1", 0, null, null, false, new JSONArray());
        job = stores.jobStore.createForLocation(location, null, false);
        slot = new TimeSlot(new JSONObject().put("uuid", "slot-" + job.getUuid())
                .put("activity_ref", job.getUuid()).put("user_ref", FAApplication.getSettings().getUserUuid())
                .put("start_datetime", 1_700_000_000L).put("duration", 3600));
        stores.timeSlotStore.insertModel(slot);
    }

    /** A crew member's user, as the user store holds the signed-in user's colleagues. */
    static void user(String uuid, String name) throws Exception {
        FaDataStores.getInstance().userStore.insertFromJson(new JSONObject().put("uuid", uuid).put("user_name", name));
    }

    static JSONObject entry(String what, long ts, String who) throws Exception {
        return new JSONObject().put("what", what).put("ts", ts).put("who", who);
    }
}
