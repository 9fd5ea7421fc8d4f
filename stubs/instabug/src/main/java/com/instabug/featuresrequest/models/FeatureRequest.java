package com.instabug.featuresrequest.models;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the bug-reporting SDK's core: a feature request with its votes. */
public class FeatureRequest {
    private long id;
    private String title = "";
    private String description = "";
    private final String creatorName;
    private final String creatorEmail;
    private final String pushToken;
    private int voteCount;
    private boolean voted;
    private VoteState voteState = VoteState.NOTHING;
    private long updatedAt;
    private int commentsCount;

    public FeatureRequest(String creatorName, String creatorEmail, String pushToken) {
        this.creatorName = creatorName;
        this.creatorEmail = creatorEmail;
        this.pushToken = pushToken;
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getCreatorName() { return creatorName; }
    public String getCreatorEmail() { return creatorEmail; }
    public int getVoteCount() { return voteCount; }
    public void setVoteCount(int voteCount) { this.voteCount = voteCount; }
    public boolean isVoted() { return voted; }
    public void setVoted(boolean voted) { this.voted = voted; }
    public VoteState getVoteState() { return voteState; }
    public void setVoteState(VoteState voteState) { this.voteState = voteState; }
    public long getUpdatedAt() { return updatedAt; }
    public void setUpdatedAt(long updatedAt) { this.updatedAt = updatedAt; }
    public int getCommentsCount() { return commentsCount; }
    public void setCommentsCount(int commentsCount) { this.commentsCount = commentsCount; }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("description", description)
                .put("creator_name", creatorName).put("creator_email", creatorEmail).put("push_token", pushToken)
                .put("vote_count", voteCount).put("voted", voted).put("vote_state", voteState.name())
                .put("updated_at", updatedAt).put("comments_count", commentsCount);
    }

    public static FeatureRequest fromJson(JSONObject json) {
        FeatureRequest feature = new FeatureRequest(json.optString("creator_name"), json.optString("creator_email"), json.optString("push_token"));
        feature.id = json.optLong("id");
        feature.title = json.optString("title");
        feature.description = json.optString("description");
        feature.voteCount = json.optInt("vote_count");
        feature.voted = json.optBoolean("voted");
        feature.voteState = VoteState.valueOf(json.optString("vote_state", VoteState.NOTHING.name()));
        feature.updatedAt = json.optLong("updated_at");
        feature.commentsCount = json.optInt("comments_count");
        return feature;
    }
}
