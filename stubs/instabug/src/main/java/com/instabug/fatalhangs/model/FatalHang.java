package com.instabug.fatalhangs.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the bug-reporting SDK's core: a detected fatal hang. Sync states: 1 waiting to be
 * sent, 2 sent (has the server's id), 3 its logs sent.
 */
public class FatalHang {
    private final long localId;
    private String id;
    private int syncState = 1;
    private final long timestamp;
    private final long duration;
    private final String mainThreadData;

    public FatalHang(long localId, long timestamp, long duration, String mainThreadData) {
        this.localId = localId;
        this.timestamp = timestamp;
        this.duration = duration;
        this.mainThreadData = mainThreadData;
    }

    public long getLocalId() { return localId; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public int getSyncState() { return syncState; }
    public void setSyncState(int syncState) { this.syncState = syncState; }
    public long getTimestamp() { return timestamp; }
    public long getDuration() { return duration; }
    public String getMainThreadData() { return mainThreadData; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("local_id", localId).put("id", id).put("sync_state", syncState)
                .put("timestamp", timestamp).put("duration", duration).put("main_thread", mainThreadData);
    }

    public static FatalHang fromJson(JSONObject json) {
        FatalHang hang = new FatalHang(json.optLong("local_id"), json.optLong("timestamp"), json.optLong("duration"), json.optString("main_thread"));
        hang.setId(json.isNull("id") ? null : json.optString("id"));
        hang.setSyncState(json.optInt("sync_state", 1));
        return hang;
    }
}
