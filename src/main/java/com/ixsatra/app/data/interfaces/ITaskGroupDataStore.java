/*
 * Adds a query for the accomplished records of a task group within a job, and lets implementations
 * signal inconsistent group data through the checked exception.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.Exceptions;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.TaskGroup;

import java.util.List;

public interface ITaskGroupDataStore<T extends Model> extends IDataStore<T> {
    List<Accomplished> getAccomplishedForGroup(TaskGroup task, Job activity) throws Exceptions.TaskGroupInconsistencyException ;
}
