package com.instabug.library;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.instabug.featuresrequest.ui.FeaturesRequestActivity;
import com.instabug.library.core.InstabugCore;
import com.instabug.library.core.plugin.PluginsManager;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.instabug.library.ui.onboarding.WelcomeMessage;

/**
 * Stand-in for the bug-reporting SDK's core: its entry point. Builder(...).j() builds the core and
 * starts it (plugins, crash settings, retention); r()/s()/g()/f() are built / enabled / enable /
 * disable; show() is the invocation, which opens the feature requests.
 */
public class Instabug {
    private static volatile Instabug core;
    private final Application application;
    private final String token;
    private final InstabugInvocationEvent[] invocationEvents;
    private volatile boolean enabled = true;
    private WelcomeMessage.State welcomeMessageState = WelcomeMessage.State.LIVE;
    private static int primaryColor = 0xFF1D82DC;
    private static InstabugColorTheme theme = InstabugColorTheme.InstabugColorThemeLight;

    private Instabug(Application application, String token, InstabugInvocationEvent[] invocationEvents) {
        this.application = application;
        this.token = token;
        this.invocationEvents = invocationEvents;
    }

    public static class Builder {
        private final Application application;
        private final String token;
        private InstabugInvocationEvent[] invocationEvents = {InstabugInvocationEvent.SHAKE};

        public Builder(Application application, String token) {
            this.application = application;
            this.token = token;
        }

        public Builder setInvocationEvents(InstabugInvocationEvent... events) {
            this.invocationEvents = events;
            return this;
        }

        public Builder o(InstabugInvocationEvent... events) {
            return setInvocationEvents(events);
        }

        /**
         * Builds the core and starts it. A core belongs to one application: building again for it
         * keeps that core, another application gets a core of its own.
         */
        public void build() {
            synchronized (Instabug.class) {
                if (core != null && core.application == application) return;
                if (core != null) {
                    PluginsManager.sleep();
                    PluginsManager.stop();
                }
                core = new Instabug(application, token, invocationEvents);
            }
            InstabugCore.start(application);
        }

        public void j() {
            build();
        }
    }

    public static boolean isBuilt() {
        return core != null;
    }

    public static boolean r() {
        return isBuilt();
    }

    public static boolean isEnabled() {
        return core != null && core.enabled;
    }

    public static boolean s() {
        return isEnabled();
    }

    public static void enable() {
        if (core == null || core.enabled) return;
        core.enabled = true;
        PluginsManager.start(core.application);
        if (InstabugCore.getStartedActivitiesCount() > 0) PluginsManager.wake();
    }

    public static void g() {
        enable();
    }

    public static void disable() {
        if (core == null || !core.enabled) return;
        core.enabled = false;
        PluginsManager.sleep();
        PluginsManager.stop();
    }

    public static void f() {
        disable();
    }

    public static void setWelcomeMessageState(WelcomeMessage.State state) {
        if (core != null) core.welcomeMessageState = state;
    }

    public static void x(WelcomeMessage.State state) {
        setWelcomeMessageState(state);
    }

    public static WelcomeMessage.State getWelcomeMessageState() {
        return core == null ? null : core.welcomeMessageState;
    }

    public static String getAppToken() {
        return core == null ? null : core.token;
    }

    public static InstabugInvocationEvent[] getInvocationEvents() {
        return core == null ? new InstabugInvocationEvent[0] : core.invocationEvents;
    }

    public static Context getApplicationContext() {
        return core == null ? null : core.application;
    }

    public static Context i() {
        return getApplicationContext();
    }

    public static int getPrimaryColor() {
        return primaryColor;
    }

    public static int l() {
        return getPrimaryColor();
    }

    public static void setPrimaryColor(int color) {
        primaryColor = color;
    }

    public static InstabugColorTheme getTheme() {
        return theme;
    }

    public static void setColorTheme(InstabugColorTheme colorTheme) {
        theme = colorTheme;
    }

    /** The invocation: while built and enabled, opens the feature requests over the app. */
    public static void show() {
        if (!isEnabled()) return;
        // Unlike the SDK, whose Instabug.show() brings up its invocation prompt with the reporting
        // options, this stub skips any prompt and opens the feature requests screen directly as a
        // new task from the application context.
        Intent intent = new Intent(core.application, FeaturesRequestActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        core.application.startActivity(intent);
    }
}
