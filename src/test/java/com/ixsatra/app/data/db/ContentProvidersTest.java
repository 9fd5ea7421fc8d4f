package com.ixsatra.app.data.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The list and search cursors that the list screens load from the providers, with the JSON
 * selections they send.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentProvidersTest {

    @Test
    public void customerSearchHonoursTermAndLimit() {
        FaDataStores stores = FaDataStores.getInstance();
        for (String name : new String[]{"Zebra Pumps North", "Zebra Pumps South", "Other Trade"}) {
            stores.customerStore.createCustomer(name, null, null, null, null, false, false, new JSONArray());
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Cursor all = resolver.query(CustomerContentProvider.contentUri, null, "{\"search\":\"zebra pumps\"}", null, null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        assertEquals("Zebra Pumps North", all.getString(all.getColumnIndex("name")));
        all.close();

        Cursor limited = resolver.query(CustomerContentProvider.contentUri, null, "{\"search\":\"zebra\",\"limit\":1}", null, null);
        assertEquals(1, limited.getCount());
        limited.close();
    }

    @Test
    public void contactListOfACustomerStartsWithTheNoContactRow() {
        FaDataStores stores = FaDataStores.getInstance();
        Customer customer = stores.customerStore.createCustomer("Quarry Co", null, null, null, null, false, false, new JSONArray());
        stores.contactStore.createContact(customer, "Ada", "Stone", null, null, new JSONArray());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        Cursor contacts = resolver.query(ContactContentProvider.contentUri, null,
                "{\"customer_uuid\":\"" + customer.getUuid() + "\",\"search\":\"\"}", null, null);
        assertEquals(2, contacts.getCount());
        contacts.moveToFirst();
        assertEquals("nocontact", contacts.getString(contacts.getColumnIndex("uuid")));
        contacts.moveToNext();
        assertEquals("Ada", contacts.getString(contacts.getColumnIndex("name")));
        contacts.close();
    }
}
