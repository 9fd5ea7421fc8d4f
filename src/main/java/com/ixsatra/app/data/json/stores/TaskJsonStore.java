/*
 * Loads tasks from the feed's created Task entries and offers only the base store's generic
 * lookups.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.Task;

import org.json.JSONArray;

public class TaskJsonStore extends BaseJsonStore<Task> {
    public TaskJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Task> getModelClass() {
        return Task.class;
    }
}
