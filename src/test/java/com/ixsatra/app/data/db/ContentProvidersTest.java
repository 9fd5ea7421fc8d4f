/*
 * Each test seeds records through the FaDataStores singleton and then reads them back through a
 * provider's content URI using the application's ContentResolver. The selection argument is a JSON
 * object, not an SQL clause: "search" filters by name and "limit" caps the rows, while
 * "customer_uuid" and "asset_uuid_list" narrow the rows further. The assertions fix the row count,
 * the order of the rows and the column values that the list screens read. Each cursor is closed
 * once it has been read.
 */
package com.ixsatra.app.data.db;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;

import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.data.models.Customer;

import org.json.JSONArray;
import org.json.JSONObject;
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
        // The providers must see what these store calls write, because the query results below are
        // checked against these rows.
        FaDataStores stores = FaDataStores.getInstance();
        for (String name : new String[]{"Zebra Pumps North", "Zebra Pumps South", "Other Trade"}) {
            stores.customerStore.createCustomer(name, null, null, null, null, false, false, new JSONArray());
        }
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // The lower-case term matches both capitalised "Zebra Pumps" names but not "Other Trade",
        // so two rows come back.
        Cursor all = resolver.query(CustomerContentProvider.contentUri, null, "{\"search\":\"zebra pumps\"}", null, null);
        assertEquals(2, all.getCount());
        all.moveToFirst();
        // North comes before South, so the first row is fixed by the order the provider returns.
        assertEquals("Zebra Pumps North", all.getString(all.getColumnIndex("name")));
        all.close();

        // "zebra" alone still matches two names, so the single row shows that "limit":1 cuts the
        // result.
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

        // The empty "search" leaves the contacts of this customer unfiltered, so only the
        // customer_uuid selects the rows.
        Cursor contacts = resolver.query(ContactContentProvider.contentUri, null,
                "{\"customer_uuid\":\"" + customer.getUuid() + "\",\"search\":\"\"}", null, null);
        // There are two rows for one real contact: the extra row is the "nocontact" entry checked
        // next.
        assertEquals(2, contacts.getCount());
        contacts.moveToFirst();
        assertEquals("nocontact", contacts.getString(contacts.getColumnIndex("uuid")));
        contacts.moveToNext();
        assertEquals("Ada", contacts.getString(contacts.getColumnIndex("name")));
        contacts.close();
    }

    @Test
    public void assetLocationTaskAndItemListsAnswerTheirSelections() throws Exception {
        FaDataStores stores = FaDataStores.getInstance();
        // Two parallel chains are seeded, c-i owning l-i and l-i owning a-i, so a customer filter
        // can be checked by which chain survives it.
        for (int i = 1; i <= 2; i++) {
            stores.customerStore.insertFromJson(new JSONObject().put("uuid", "c-" + i).put("name", "Customer " + i));
            stores.locationStore.insertFromJson(new JSONObject().put("uuid", "l-" + i).put("name", "Site " + i).put("customer_ref", "c-" + i));
            stores.assetStore.insertFromJson(new JSONObject().put("uuid", "a-" + i).put("name", "Boiler " + i).put("location_ref", "l-" + i));
        }
        stores.taskGroupStore.insertFromJson(new JSONObject().put("uuid", "g-1").put("name", "Boiler service"));
        stores.taskStore.insertFromJson(new JSONObject().put("uuid", "t-1").put("name", "Bleed boiler"));
        stores.taskStore.insertFromJson(new JSONObject().put("uuid", "t-2").put("name", "Flush boiler"));
        stores.itemStore.insertFromJson(new JSONObject().put("uuid", "p-1").put("name", "Boiler valve"));
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        // Both boilers match "boiler", so the customer filter on c-2 is what leaves only a-2,
        // reached through l-2.
        Cursor assets = resolver.query(AssetContentProvider.contentUri, null, "{\"search\":\"boiler\",\"customer_uuid\":\"c-2\"}", null, null);
        assertEquals(1, assets.getCount());
        assets.moveToFirst();
        // location_name is not a field of the asset JSON, so the row carries the name of the
        // location that location_ref points to.
        assertEquals("Site 2", assets.getString(assets.getColumnIndex("location_name")));
        assets.close();
        // With an empty search, asset_uuid_list alone picks a-1 out of the two assets.
        Cursor picked = resolver.query(AssetContentProvider.contentUri, null, "{\"search\":\"\",\"asset_uuid_list\":[\"a-1\"]}", null, null);
        assertEquals(1, picked.getCount());
        picked.moveToFirst();
        assertEquals("a-1", picked.getString(picked.getColumnIndex("uuid")));
        picked.close();

        // Both sites match "site", so the single row comes from the c-1 filter.
        Cursor locations = resolver.query(LocationContentProvider.contentUri, null, "{\"search\":\"site\",\"customer_uuid\":\"c-1\"}", null, null);
        assertEquals(1, locations.getCount());
        locations.close();

        // the groups take the limit first, the tasks what is left; tasks come first
        Cursor tasks = resolver.query(TaskContentProvider.contentUri, null, "{\"search\":\"boiler\",\"limit\":2}", null, null);
        // All three names match; the one group takes one of the two places, which leaves one place
        // for the tasks, so "Flush boiler" is dropped.
        assertEquals(2, tasks.getCount());
        tasks.moveToFirst();
        assertEquals("Bleed boiler", tasks.getString(tasks.getColumnIndex("name")));
        tasks.moveToNext();
        assertEquals("Boiler service", tasks.getString(tasks.getColumnIndex("name")));
        tasks.close();

        // Items answer on their own ITEMS_URI rather than a contentUri field; "valve" matches the
        // one seeded item.
        Cursor items = resolver.query(ItemContentProvider.ITEMS_URI, null, "{\"search\":\"valve\"}", null, null);
        assertEquals(1, items.getCount());
        items.close();
    }
}
