/*
 * Loads contacts from the feed's created entries of type Contact and offers only the base store's
 * generic lookups.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.Contact;

import org.json.JSONArray;

public class ContactJsonStore extends BaseJsonStore<Contact> {
    public ContactJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Contact> getModelClass() {
        return Contact.class;
    }
}
