/*
 * Manages contact rows that belong to a customer: name, surname, email, phone and custom fields,
 * each owned by the current business key. createContact builds the column map, inserts it through
 * the base store's compiled statement, marks the uuid created in SyncMap and reloads the row.
 * getValues reuses the same map builder for updates. Lookups filter by customer_ref, optionally
 * with a LIKE search over name, surname, phone and email, and sort by an order clause taken from a
 * string resource. canDelete asks the asset and job stores and the entity permissions before a
 * contact may be removed.
 */
package com.ixsatra.app.data.db.stores;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.R;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Asset;
import com.ixsatra.app.data.models.Contact;
import com.ixsatra.app.data.models.Customer;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.SearchUtils;
import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.utils.SyncMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

public class ContactDbStore extends BaseDbStore<Contact> {

    /** Keys of the customers whose contacts a form is editing. */
    private final Set<String> editing = new HashSet<>();

    protected ContactDbStore(final SQLiteDatabase database) {
        super(database);
    }

    /**
     * The keys are kept in a set, so several true calls for the same key are undone by a single
     * false call.
     */
    public void setEditing(String key, boolean editing) {
        if (editing) {
            this.editing.add(key);
        } else {
            this.editing.remove(key);
        }
    }

    private Map<String, Object> buildValues(
            String uuid,
            String ownerId,
            String customerRef,
            String name,
            String surname,
            String email,
            String telNo,
            JSONArray customFields) {

        Map<String, Object> values = new HashMap<>(8);
        values.put("uuid", uuid);
        values.put("owner", ownerId);
        values.put("customer_ref", customerRef);
        values.put("name", name);
        values.put("surname", surname);
        values.put("email_address", email);
        values.put("telno", telNo);
        // Missing custom fields are stored as an empty JSON array string instead of NULL.
        values.put("custom_fields", (customFields != null) ? customFields.toString() : "[]");
        return values;
    }

    @Override
    protected Class<Contact> getEntityClass() {
        return Contact.class;
    }

    /**
     * The order clause comes from a formatted string resource with name as its argument. Every
     * lookup below sorts with it.
     */
    @Override
    protected String getOrderBy() {
        // Recurso de texto con el formato del order by
        return StringUtils.getFormattedString(R.string.contact_order, "name");
    }

    /**
     * The checks run in order. Any asset linked to the contact, or any job that uses it, blocks
     * deletion outright. Otherwise the Contact delete permission allows it, and without that
     * permission only a contact owned by the current user may be deleted. Each iterator is closed
     * right after it is counted.
     */
    public boolean canDelete(Contact t) {

        IResultIterator<Asset> assetIterator = FaDataStores.getInstance().assetStore.queryByContact(t);
        int assetCount = assetIterator.getCount();
        assetIterator.close();

        if (assetCount > 0) return false;

        IResultIterator<Job> jobIterator = FaDataStores.getInstance().jobStore.getByContact(t);
        int jobCount = jobIterator.getCount();
        jobIterator.close();

        if (jobCount > 0) return false;

        if (Entities.getInstance().hasPermission("Contact", Entities.Permissions.DELETE, false)) {
            return true;
        } else if (!t.isOwnedByCurrentUser()) {
            return false;
        }

        return true;
    }

    public Contact createContact(
            final Customer customer,
            final String name,
            final String surname,
            final String email,
            final String telNo,
            final JSONArray customFields) {

        // Creates a new uuid for the contact
        final String uuid = generateUuid();
        // owner comes from the settings business key, so a new contact belongs to the current
        // business.
        final String ownerId = getOwnerId();
        final String customerUuid = customer.getUuid();

        // Inserts a new row with the generated uuid
        Map<String, Object> values = buildValues(uuid, ownerId, customerUuid, name, surname, email, telNo, customFields);

        final long id = insertRow(values);

        Contact contact = null;

        // Returns the new contact if inserted
        if (id > 0) {
            // The creation is recorded for sync before the row is reloaded by uuid. The result is
            // null only when the insert yields no positive id or the reload finds nothing.
            SyncMap.markCreated(uuid, getTableName());
            contact = get(uuid);
        }

        return contact;
    }

    @Override
    protected Map<String, Object> getValues(Contact model) {
        return buildValues(
                model.getUuid(),
                model.getOwner(),
                model.getCustomerRef(),
                model.getName(),
                model.getSurname(),
                model.getEmail(),
                model.getTelno(),
                model.getCustomFields());
    }


    /**
     * The LIKE clause comes first and the customer filter is appended with AND. Its argument is
     * therefore added after the search arguments, which keeps the placeholders and values in the
     * same order.
     */
    public IResultIterator<Contact> searchByCustomer(Customer customer, String term) {
        String[] fields = new String[]{"name", "surname", "telno", "email_address"};
        SearchUtils.SearchData searchData = SearchUtils.buildLikeClause(term, fields);
        searchData.appendSql(" AND customer_ref=?");
        searchData.addArgs(customer.getUuid());

        SQLiteDatabase db = getDatabase();
        Cursor cursor = db.query(getTableName(), getColumns(), searchData.getSql(), searchData.getArgs(), getGroupBy(), getHaving(), getOrderBy());
        return createIterator(cursor);
    }

    public IResultIterator<Contact> findByCustomer(Customer customer) {
        return findByCustomerRef(customer.getUuid());
    }

    public Cursor searchCursor(final String constraint, final String customerUuid) {

        // Crea el query
        SearchUtils.SearchData searchData = new SearchUtils.SearchData();
        // Starting with the customer filter means a blank constraint still limits the results to
        // this customer and returns all of its contacts.
        searchData.appendSql("customer_ref=?");
        searchData.addArgs(customerUuid);

        // Crea el where para la busqueda
        if (!StringUtils.isBlank(constraint)) {
            String[] fields = new String[]{"name", "surname", "telno", "email_address"};
            SearchUtils.SearchData likeClause = SearchUtils.buildLikeClause(constraint, fields);
            searchData.appendSql(" AND " + likeClause.getSql());
            // The LIKE arguments follow the customer uuid, in the same order as their placeholders
            // in the SQL.
            searchData.addArgs(likeClause.getArgs());
        }

        final SQLiteDatabase db = getDatabase();
        final String sortOrder = getOrderBy();
        // Unlike searchByCustomer, this skips getGroupBy and getHaving and returns a raw cursor
        // that the caller must close.
        final Cursor cursor = db.query(getTableName(), getColumns(),
                searchData.getSql(), searchData.getArgs(), null, null, sortOrder);

        return cursor;
    }

    /**
     * Returns every contact of the customer, unfiltered otherwise and sorted by the resource
     * order. An unknown uuid gives an empty iterator.
     */
    public IResultIterator<Contact> findByCustomerRef(String customerUuid) {

        final SQLiteDatabase db = getDatabase();
        final String where = "customer_ref=?";
        final String[] whereArgs = new String[]{customerUuid};
        final Cursor cursor = db.query(
                getTableName(),
                getColumns(),
                where,
                whereArgs,
                null,
                null,
                getOrderBy());

        return createIterator(cursor);
    }
}
