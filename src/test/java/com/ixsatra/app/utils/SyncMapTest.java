/*
 * Checks the SyncMap status the customer store records for a record as it is created, saved and
 * deleted. A record created locally stays "created" until deleted and then leaves no entry, while
 * a record inserted from server JSON gets no entry until it changes. Statuses are read by entity
 * name and uuid.
 */
package com.ixsatra.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The change journal that the stores write as they create, modify and delete records.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncMapTest {

    @Test
    public void localRecordStaysCreatedUntilDeletedThenLeavesNoEntry() {
        FaDataStores stores = FaDataStores.getInstance();
        // Made on the device, so the journal marks it "created".
        Customer customer = stores.customerStore.createCustomer("Local Only", null, null, null, null,
                false, false, new JSONArray());
        assertEquals("created", SyncMap.getEntryStatus("Customer", customer.getUuid()));

        customer.setNotes("gate code 1234");
        stores.customerStore.save(customer);
        // Saving a record that was never synced keeps it "created" instead of moving it to
        // "modified".
        assertEquals("created", SyncMap.getEntryStatus("Customer", customer.getUuid()));

        stores.customerStore.delete(customer);
        // Deleting a record that was never synced drops its entry, so null comes back.
        assertNull(SyncMap.getEntryStatus("Customer", customer.getUuid()));
    }

    @Test
    public void syncedRecordIsJournalledModifiedThenDeletedAndNotRevived() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        Customer customer = stores.customerStore.insertFromJson(new JSONObject()
                .put("uuid", "c0ffee00-0000-4000-8000-000000000001").put("name", "From Server"));
        // Inserting from JSON with a uuid writes no journal entry.
        assertNull(SyncMap.getEntryStatus("Customer", customer.getUuid()));

        customer.setNotes("call ahead");
        stores.customerStore.save(customer);
        // The first local change to an inserted record marks it "modified".
        assertEquals("modified", SyncMap.getEntryStatus("Customer", customer.getUuid()));

        stores.customerStore.delete(customer);
        assertEquals("deleted", SyncMap.getEntryStatus("Customer", customer.getUuid()));

        SyncMap.markModified(customer.getUuid(), "Customer", null);
        // Marking a deleted record as modified leaves it "deleted".
        assertEquals("deleted", SyncMap.getEntryStatus("Customer", customer.getUuid()));
    }
}
