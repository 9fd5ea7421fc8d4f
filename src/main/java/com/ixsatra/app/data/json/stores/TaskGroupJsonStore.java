/*
 * Loads task groups from the feed. The group query always returns a new empty list and never
 * throws, so callers get no accomplished records through this store.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.data.interfaces.ITaskGroupDataStore;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.TaskGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TaskGroupJsonStore extends BaseJsonStore<TaskGroup> implements ITaskGroupDataStore<TaskGroup> {
    public TaskGroupJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    public List<Accomplished> getAccomplishedForGroup(TaskGroup task, Job activity) throws Exceptions.TaskGroupInconsistencyException {
        // Capacity 0, since this list is never filled.
        return new ArrayList<>(0);
    }

    @Override
    protected Class<TaskGroup> getModelClass() {
        return TaskGroup.class;
    }
}
