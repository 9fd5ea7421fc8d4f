package com.instabug.library.ui.onboarding;

/** Stand-in for the bug-reporting SDK's core: the welcome message's states. */
public class WelcomeMessage {
    public enum State {
        LIVE, BETA, DISABLED
    }
}
