/*
 * Wraps a list of models as a result iterator with a count and rewind. The list is copied unless
 * the caller opts out, and close releases it.
 */
package com.ixsatra.app.data.json;

import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Model;

import java.util.ArrayList;
import java.util.List;

public class PlainIterator<T extends Model> implements IResultIterator<T> {
    private int index;
    private List<T> items;

    public PlainIterator(List<T> items) {
        this(items, true);
    }

    /**
     * With copy false the iterator shares the caller's list, so close() clears that list as well.
     */
    public PlainIterator(List<T> items, boolean copy) {
        if (copy) {
            this.items = new ArrayList<T>(items);
        } else {
            this.items = items;
        }
    }

    @Override
    public void close() {
        if (items != null) {
            items.clear();
            items = null;
        }
    }

    @Override
    public int getCount() {
        // Must not be called after close(), because items is null from then on.
        return items.size();
    }

    @Override
    public boolean hasNext() {
        return index < items.size();
    }

    @Override
    public T next() {
        return items.get(index++);
    }

    @Override
    public void remove() {
        throw new RuntimeException("remove() is not implemented in this class!");
    }

    @Override
    public void rewind() {
        index = 0;
    }
}
