/*
 * Loads binds from the JSON feed and finds the binds that point at a given accomplished record.
 * The single-bind lookup returns null in this store.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.interfaces.IBindDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.json.PlainIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Item;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class BindJsonStore extends BaseJsonStore<Bind> implements IBindDataStore<Bind> {
    public BindJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    public Bind getBindFor(Accomplished checkin, Item item) {
        return null;
    }

    @Override
    public IResultIterator<Bind> getBindsForItem(String item) {
        List<Bind> binds = new ArrayList<>();
        for (Bind aBind : items) {
            // The argument is compared with each bind's accomplished reference, which must be
            // non-null.
            if (aBind.getAccomplishedRef().equals(item)) {
                binds.add(aBind);
            }
        }
        return new PlainIterator<Bind>(binds, false);
    }

    @Override
    protected Class<Bind> getModelClass() {
        return Bind.class;
    }

}
