package com.instabug.featuresrequest.models;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: a comment on a feature request. */
public class Comment extends FeatureItem {
    private final long featureId;
    private final String body;
    private final String commenterName;
    private final String commenterEmail;
    private long date;

    public Comment(long featureId, String body, String commenterName, String commenterEmail) {
        this.featureId = featureId;
        this.body = body;
        this.commenterName = commenterName;
        this.commenterEmail = commenterEmail;
    }

    public long getFeatureId() { return featureId; }
    public String getBody() { return body; }
    public String getCommenterName() { return commenterName; }
    public String getCommenterEmail() { return commenterEmail; }
    public long getDate() { return date; }
    public void setDate(long date) { this.date = date; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("feature_id", featureId).put("body", body).put("name", commenterName)
                .put("email", commenterEmail).put("date", date);
    }

    public static Comment fromJson(JSONObject json) {
        Comment comment = new Comment(json.optLong("feature_id"), json.optString("body"), json.optString("name"), json.optString("email"));
        comment.date = json.optLong("date");
        return comment;
    }
}
