/*
 * Store behaviour is tested through the stores that FaDataStores hands out. The first test uses
 * the typed create methods for a customer and one of its locations, then runs a rename and save, a
 * read by uuid, a lookup of the customer's locations, and a delete. The second test resolves a
 * store by record-type name for each of sixteen names, inserts one record from a shared JSON
 * object, and checks that get, save and delete all succeed for it.
 */
package com.ixsatra.app.data.db.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;
import com.ixsatra.app.data.models.Model;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local store of a record type, as FaDataStores hands it out: create, read, update, delete.
 */
@RunWith(RobolectricTestRunner.class)
public class FaDataStoresTest {

    @Test
    public void customerAndItsLocationAreCreatedReadUpdatedAndDeleted() {
        FaDataStores stores = FaDataStores.getInstance();
        Customer customer = stores.customerStore.createCustomer("Harbour Works", "office@harbour.example",
                "555 0100", null, null, true, false, new JSONArray());
        assertNotNull(customer);
        Location location = stores.locationStore.createLocation(customer, "Dock 4", "Quay Road", "Portside",
                null, null, "PS1", 0, null, null, false, new JSONArray());
        assertNotNull(location);

        customer.setName("Harbour Works Ltd");
        // save reports success as a boolean, and the following get re-reads the row by uuid to
        // show that the new name was written.
        assertTrue(stores.customerStore.save(customer));
        assertEquals("Harbour Works Ltd", stores.customerStore.get(customer.getUuid()).getName());

        // The iterator must be closed after use, as it is below once the one row has been read.
        IResultIterator<Location> locations = stores.locationStore.getLocationsForCustomer(customer);
        assertEquals(1, locations.getCount());
        assertEquals("Dock 4", locations.next().getName());
        locations.close();

        assertTrue(stores.customerStore.delete(customer));
        assertNull(stores.customerStore.get(customer.getUuid()));
        // Only the customer was deleted, yet its location is gone too.
        assertNull(stores.locationStore.get(location.getUuid()));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void everyRecordTypeTheSyncNamesIsStoredReadSavedAndDeleted() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // Each name here is looked up by getStoreForModel, so this list decides which stores the
        // test covers.
        String[] types = {"Accomplished", "Associate", "Activity", "Asset", "Bind", "Contact", "Customer", "Location",
                "Product", "Slot", "Task", "TaskGroup", "TimeEntry", "UnavailableTime", "UnavailableTimeType", "User"};
        for (String type : types) {
            // The store comes back typed loosely and is cast, which is why the method suppresses
            // the unchecked warning.
            BaseDbStore<Model> store = (BaseDbStore<Model>) stores.getStoreForModel(type);
            // The uuid includes the type name, so each type's record has its own key.
            String uuid = "0000-" + type;
            // One JSON object holds the fields of every type together, so the same builder serves
            // all sixteen stores.
            store.insertFromJson(new JSONObject().put("uuid", uuid).put("name", type + " 1").put("activity_ref", "j-1")
                    .put("user_ref", "u-1").put("task_ref", "t-1").put("product_ref", "p-1").put("accomplished_ref", "acc-1")
                    .put("action", "clockin").put("customer_ref", "c-1").put("job_id", "1001")
                    .put("position", 0).put("type_ref", "ut-1").put("details", "leave").put("start", 1700000000L).put("end", 1700003600L)
                    .put("description", "").put("icon", "").put("colour", "#000000").put("paid", true).put("archived", false));
            Model model = store.get(uuid);
            assertNotNull(type, model);
            assertTrue(type, store.save(model));
            // Delete is given a freshly read model, not the one saved above.
            assertTrue(type, store.delete(store.get(uuid)));
            assertNull(type, store.get(uuid));
        }
    }
}
