/*
 * Immutable event naming one job by uuid; equals and hashCode depend on that uuid alone, and the
 * constructor throws on a null uuid.
 */
package com.ixsatra.app.events;

import kotlin.jvm.internal.Intrinsics;

public final class JobSelectedEvent {
    private final String jobUuid;

    @Override
    public boolean equals(Object object) {
        if(this != object) {
            // Two events are equal whenever their uuid strings are equal, even if they are
            // separate instances.
            if(!(object instanceof JobSelectedEvent) || !Intrinsics.areEqual(this.jobUuid, ((JobSelectedEvent)object).jobUuid)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        String uuid = this.jobUuid;
        return uuid == null ? 0 : uuid.hashCode();
    }

    @Override
    public String toString() {
        return "JobSelectedEvent(uuid=" + this.jobUuid + ")";
    }

    public JobSelectedEvent(String uuid) {
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        this.jobUuid = uuid;
    }
}
