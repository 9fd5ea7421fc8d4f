/*
 * Base for read-side stores over a JSON change feed. The constructor looks up the model's
 * JSONObject constructor, registers for "created" entries of the model's type on a Changeset and
 * dispatches it, so each matching object arrives in onChange and becomes a model in the items
 * list. Subclasses supply the model class and may override the type name. Lookups scan that list
 * linearly, and the generic save and delete report false.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.interfaces.IDataStore;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.json.PlainIterator;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.utils.Changeset;
import com.ixsatra.app.utils.CrashReporting;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base JSON Array database manager.
 */
abstract class BaseJsonStore<T extends Model> implements IDataStore<T>, Changeset.Callback {
    /**
     * Kept so that subclasses can build sibling stores over the same data or write back into it.
     */
    protected final JSONArray jsonArray;
    protected final List<T> items = new ArrayList<>();

    /**
     * The model class must declare a public constructor taking one JSONObject, or this stays null.
     */
    protected Constructor<T> modelConstructor;

    abstract protected Class<T> getModelClass();

    BaseJsonStore(JSONArray data) {
        jsonArray = data;
        try {
            modelConstructor = getModelClass().getConstructor(JSONObject.class);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // Loading happens only here, during construction. This class does not reload the array
        // after the constructor returns.
        Changeset changeset = new Changeset(jsonArray);
        changeset.register("created", getChangesetType(), this);
        changeset.dispatch();
    }

    @Override
    public boolean save(T object) {
        return false;
    }

    @Override
    public boolean delete(T object) {
        return false;
    }

    @Override
    public boolean saveWithFlag(T job, boolean responsiblePartyChanged) {
        return false;
    }

    private void addIfAbsent(T object) {
        if (!items.contains(object)) {
            items.add(object);
        }
    }

    @Override
    public void onChange(JSONObject data) {
        try {
            T model = modelConstructor.newInstance(data);
            // Each parsed model is marked dirty and added only if no equal model is already
            // present.
            model.markDirty();
            addIfAbsent(model);
        } catch (InstantiationException e) {
            CrashReporting.recordException(e);
        } catch (IllegalAccessException e) {
            CrashReporting.recordException(e);
        } catch (IllegalArgumentException e) {
            CrashReporting.recordException(e);
        } catch (InvocationTargetException e) {
            CrashReporting.recordException(e);
        }
    }

    protected String getChangesetType() {
        return getModelClass().getSimpleName();
    }

    @Override
    public T get(String uuid) {
        for (T item : items) {
            if (item.getUuid().equals(uuid)) {
                return item;
            }
        }

        return null;
    }

    @Override
    public IResultIterator<T> getAll() {
        // getAll copies the list, unlike the subclass queries, which return their own local lists.
        return new PlainIterator<T>(items);
    }

    @Override
    public T findMatching(T object) {
        return get(object.getUuid());
    }

    /**
     * Returns the internal JSON array.
     *
     * @return The internal JSON array managed by this object.
     */
    public JSONArray getArray() {
        return jsonArray;
    }
}
