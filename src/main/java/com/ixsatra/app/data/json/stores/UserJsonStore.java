/*
 * Loads users from the feed's created User entries and offers only the base store's generic
 * lookups.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.User;

import org.json.JSONArray;

public class UserJsonStore extends BaseJsonStore<User> {
    public UserJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<User> getModelClass() {
        return User.class;
    }
}
