/*
 * Generic persistence contract for model types: save, delete, lookup by UUID or by a matching
 * record, and iteration over all records.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.data.models.Model;

public interface IDataStore<T extends Model> {
    boolean save(T object);
    boolean delete(T object);
    T get(String uuid);
    T findMatching(T object);
    IResultIterator<T> getAll();
    boolean saveWithFlag(T job, boolean responsiblePartyChanged);
}
