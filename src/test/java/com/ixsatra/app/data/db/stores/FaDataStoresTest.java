package com.ixsatra.app.data.db.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Location;

import org.json.JSONArray;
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
        assertTrue(stores.customerStore.save(customer));
        assertEquals("Harbour Works Ltd", stores.customerStore.get(customer.getUuid()).getName());

        IResultIterator<Location> locations = stores.locationStore.getLocationsForCustomer(customer);
        assertEquals(1, locations.getCount());
        assertEquals("Dock 4", locations.next().getName());
        locations.close();

        assertTrue(stores.customerStore.delete(customer));
        assertNull(stores.customerStore.get(customer.getUuid()));
        assertNull(stores.locationStore.get(location.getUuid()));
    }
}
