/*
 * Holds a JSON changes array whose elements 0, 1 and 2 are objects keyed "created", "modified" and
 * "deleted". Each of those keys maps to an array of entries of the form {plural name: [objects]}.
 * register keeps one callback per change type and singular object name. dispatch maps each plural
 * name to its singular form through the inverted SyncUtils plural-name map and calls the matching
 * callback once per object.
 */
package com.ixsatra.app.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dispatches the created, modified and deleted objects of a changeset to the
 * callbacks registered for their change type and singular object name.
 *
 * Example:
 *
 * changeset.register("modified", "history", new Changeset.Callback() {
 *     @Override public void onChange(JSONObject history)
 *     {
 *     }
 * });
 */
public class Changeset
{
    public interface Callback
    {
        void onChange(JSONObject object);
    }

    /**
     * Position of each change type's object within the changes array.
     */
    private static final Map<String, Integer> changeTypeIndexes;

    static {
        changeTypeIndexes = new HashMap<>(3);
        changeTypeIndexes.put("created", 0);
        changeTypeIndexes.put("modified", 1);
        changeTypeIndexes.put("deleted", 2);
    }

    private JSONArray changes;
    /**
     * LinkedHashMap keeps insertion order, so dispatch visits created, then modified, then
     * deleted.
     */
    private Map<String, Map<String, Callback>> callbacks = new LinkedHashMap<>();

    public Changeset(JSONArray changes)
    {
        this.changes = changes;

        callbacks.put("created", new HashMap<String, Callback>());
        callbacks.put("modified", new HashMap<String, Callback>());
        callbacks.put("deleted", new HashMap<String, Callback>());
    }

    public void clear() {

        this.changes= null;
        // After clear, register throws NullPointerException, while dispatch returns early because
        // changes is null.
        this.callbacks.clear();
        this.callbacks = null;
    }

    public JSONArray getChanges(){
        return this.changes;
    }

    /**
     * Walk the cached changeset and dispatch individual callbacks.
     */
    public void dispatch()
    {
        if (changes == null) {
            return;
        }

        Map<String, String> singularNames = DataUtils.invertMap(SyncUtils.getPluralNames());

        try {
            for (String changeType : callbacks.keySet()) {

                Map<String, Callback> callbacks = this.callbacks.get(changeType);

                // Change types with no callbacks are skipped without reading their JSON.
                if (callbacks.size() == 0) {
                    continue;
                }

                int index = changeTypeIndexes.get(changeType);
                JSONObject object = changes.optJSONObject(index);

                if (object == null) {
                    continue;
                }

                JSONArray arrayOfChanges = object.optJSONArray(changeType);

                if (arrayOfChanges == null) {
                    continue;
                }

                for (int i=0; i<arrayOfChanges.length(); i++) {
                    object = arrayOfChanges.getJSONObject(i);

                    // Get a single key
                    String key = object.keys().next();

                    // Get the singular object name
                    String singularName = singularNames.get(key);

                    // An unknown plural name maps to null, and HashMap.get(null) finds no
                    // callback, so that entry is skipped.
                    Callback callback = callbacks.get(singularName);

                    if (callback != null) {
                        // Get the array of specific changes
                        JSONArray changes = object.getJSONArray(key);

                        // Trigger the callback for each changed object
                        for (int j=0, count=changes.length(); j < count; j++) {
                            callback.onChange(changes.getJSONObject(j));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // One malformed entry ends the whole dispatch; callbacks already called are not
            // undone.
            e.printStackTrace();
        }
    }

    public void register(String changeType, String objectType, Callback callback)
    {
        // changeType must be "created", "modified" or "deleted", or get returns null and put
        // throws; registering the same pair again replaces the earlier callback.
        callbacks.get(changeType).put(objectType, callback);
    }
}
