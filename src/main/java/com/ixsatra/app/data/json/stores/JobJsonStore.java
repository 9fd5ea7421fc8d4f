/*
 * Loads jobs from the feed's Activity entries and, unlike the other stores here, writes changes
 * back. Saving finds the job's JSON object by UUID inside the created groups of the first array
 * element and replaces it with the job's current JSON. Saving does not touch the items list.
 */
package com.ixsatra.app.data.json.stores;

import com.ixsatra.app.data.models.Job;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JobJsonStore extends BaseJsonStore<Job> {
    public JobJsonStore(JSONArray jsonArray) {
        super(jsonArray);
    }

    @Override
    protected Class<Job> getModelClass() {
        return Job.class;
    }

    @Override
    public boolean save(Job object) {
        // A plain save is a save with the flag off. This store does not read the flag.
        return saveWithFlag(object, false);
    }

    @Override
    public boolean saveWithFlag(Job object, boolean responsiblePartyChanged) {
        // Only the first array element is searched, in the shape {created: [{Activities: [...]}]}.
        JSONObject rootObj = jsonArray.optJSONObject(0);
        boolean saved = false;

        if (rootObj != null) {
            JSONArray createdArr = rootObj.optJSONArray("created");
            if (createdArr != null) {
                for (int i = 0; i < createdArr.length(); i++) {
                    JSONObject createdObj = createdArr.optJSONObject(i);
                    if (createdObj != null) {
                        JSONArray activityArr = createdObj.optJSONArray("Activities");
                        if (activityArr != null) {
                            for (int j = 0; j < activityArr.length(); j++) {
                                JSONObject activityObj = activityArr.optJSONObject(j);
                                if (activityObj != null) {
                                    if (activityObj.optString("uuid").equals(object.getUuid())) {
                                        // put(int, Object) replaces the existing element at this index.
                                        try {
                                            activityArr.put(j, object.toJson());
                                            saved = true;
                                            // break leaves only the inner loop, so later created
                                            // groups are still scanned and an object with the same
                                            // UUID there is also replaced.
                                            break;
                                        } catch (JSONException e) {
                                            // A JSON failure stops the scan of this group and
                                            // leaves saved false unless an earlier group matched.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return saved;
    }

    @Override
    protected String getChangesetType() {
        return "Activity";
    }
}
