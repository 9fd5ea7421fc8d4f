package com.instabug.apm.handler.session;

import com.instabug.apm.APM;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.model.common.Session;

/** Stand-in for the bug-reporting SDK's core: APM's view of the core's current session. */
public class SessionHandler {
    public static final SessionHandler INSTANCE = new SessionHandler();

    /** The core's session while APM is enabled, else none. */
    public Session getCurrentSession() {
        return APM.isEnabled() ? InstabugCore.getCurrentSession() : null;
    }
}
