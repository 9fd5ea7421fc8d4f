/*
 * Adds bind lookups: one bind for an accomplished record and item pair, or every bind that
 * references a given key.
 */
package com.ixsatra.app.data.interfaces;

import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Item;
import com.ixsatra.app.data.models.Model;

public interface IBindDataStore<T extends Model> extends IDataStore<T> {
    T getBindFor(Accomplished checkin, Item item);
    IResultIterator<T> getBindsForItem(String item);
}
