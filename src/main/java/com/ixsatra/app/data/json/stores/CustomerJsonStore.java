/*
 * Loads customers from the feed's created entries of type Customer and offers only the base
 * store's generic lookups.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.Customer;

import org.json.JSONArray;

public class CustomerJsonStore extends BaseJsonStore<Customer> {
    public CustomerJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Customer> getModelClass() {
        return Customer.class;
    }
}
