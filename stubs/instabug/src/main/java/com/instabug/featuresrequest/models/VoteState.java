package com.instabug.featuresrequest.models;

/** Stand-in for the bug-reporting SDK's core: the user's last vote change, until the service syncs it. */
public enum VoteState {
    NOTHING, USER_VOTED_UP, USER_UN_VOTED
}
