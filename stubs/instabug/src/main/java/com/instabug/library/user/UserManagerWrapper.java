package com.instabug.library.user;

import com.instabug.library.core.InstabugCore;

/** Stand-in for the bug-reporting SDK's core: the identified user's name and email. */
public class UserManagerWrapper {
    public static String getUserName() {
        return InstabugCore.getUserName();
    }

    public static String e() {
        return getUserName();
    }

    public static String getUserEmail() {
        return InstabugCore.getUserEmail();
    }

    public static String d() {
        return getUserEmail();
    }
}
