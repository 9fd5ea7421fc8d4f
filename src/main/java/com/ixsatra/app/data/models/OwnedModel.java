package com.ixsatra.app.data.models;

import com.ixsatra.app.FAApplication;

public abstract class OwnedModel extends Model {

    protected String owner;

    public String getOwner() {
        return owner;
    }

    /**
     * the current user uuid must be non-null; a null owner gives false
     */
    public boolean isOwnedByCurrentUser() {
        String currentUser = FAApplication.getSettings().getUserUuid();
        return currentUser.equals(getOwner());
    }
}
