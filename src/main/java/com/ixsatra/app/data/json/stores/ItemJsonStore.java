/*
 * Loads items from the JSON feed, reading the created entries filed under the Product type name
 * rather than under the class name.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.Item;

import org.json.JSONArray;

public class ItemJsonStore extends BaseJsonStore<Item> {
    public ItemJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Item> getModelClass() {
        return Item.class;
    }

    @Override
    protected String getChangesetType() {
        return "Product";
    }
}
