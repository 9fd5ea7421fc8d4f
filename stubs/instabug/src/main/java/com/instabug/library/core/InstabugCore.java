package com.instabug.library.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.instabug.apm.APM;
import com.instabug.crash.di.CrashModule;
import com.instabug.crash.settings.CrashRateLimitSettings;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.InstabugColorTheme;
import com.instabug.library.core.eventbus.CurrentActivityLifeCycleEventBus;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEvent;
import com.instabug.library.core.eventbus.coreeventbus.SDKCoreEventSubscriber;
import com.instabug.library.core.plugin.PluginsManager;
import com.instabug.library.internal.dataretention.RetentionPlan;
import com.instabug.library.internal.dataretention.files.FilesRetentionPolicy;
import com.instabug.library.internal.lifecycle.ActivityLifecycleListener;
import com.instabug.library.internal.resolver.NonFatalsSettingsResolver;
import com.instabug.library.internal.resolver.SettingsResolver;
import com.instabug.library.model.common.Session;
import com.instabug.library.tracking.ActivityLifeCycleEvent;
import com.instabug.library.user.UserManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the bug-reporting SDK's core: the internal API its parts call (user, features, theme,
 * started activities, session), and the start that Instabug.Builder runs.
 */
public class InstabugCore {
    private static final AtomicInteger startedActivities = new AtomicInteger();
    private static volatile Session session;
    private static Application lifecycleOwner;

    /**
     * Starts the core for its application: crash rate-limit settings, the settings resolvers, a new session, data
     * retention, the plugins, then the features and network events the plugins wait for.
     */
    public static void start(Application application) {
        CrashRateLimitSettings.init(application);
        SettingsResolver.getInstance();
        NonFatalsSettingsResolver.getInstance();
        session = new Session();
        registerLifecycle(application);
        UserManager.recordCurrentUser(application);
        RetentionPlan.createDefault().schedule();
        RetentionPlan.newBuilder().addComponent(FilesRetentionPolicy.createDefault()).build().buildTask().dispose();
        PluginsManager.init();
        PluginsManager.start(application);
        SDKCoreEventSubscriber.post(new SDKCoreEvent("featuresFetched", "{\"terminations\":true,\"fatal_hangs\":true}"));
        SDKCoreEventSubscriber.post(new SDKCoreEvent("features", "fetched"));
        SDKCoreEventSubscriber.post(new SDKCoreEvent("network", "activated"));
    }

    private static synchronized void registerLifecycle(Application application) {
        if (lifecycleOwner == application) return;
        lifecycleOwner = application;
        startedActivities.set(0);
        application.registerActivityLifecycleCallbacks(new ActivityLifecycleListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.CREATED);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                boolean toForeground = startedActivities.getAndIncrement() == 0;
                if (toForeground && Instabug.isEnabled()) PluginsManager.wake();
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.STARTED);
                // coming to the foreground the network counts as activated again
                if (toForeground) SDKCoreEventSubscriber.post(new SDKCoreEvent("network", "activated"));
            }

            @Override
            public void onActivityResumed(Activity activity) {
                APM.onActivityResumed();
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.RESUMED);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.PAUSED);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                if (startedActivities.decrementAndGet() == 0) {
                    PluginsManager.sleep();
                    APM.onAppBackground();
                }
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.STOPPED);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                CurrentActivityLifeCycleEventBus.d().post(ActivityLifeCycleEvent.DESTROYED);
            }
        });
    }

    public static Session getCurrentSession() {
        return session;
    }

    public static int getStartedActivitiesCount() {
        return startedActivities.get();
    }

    public static int B() {
        return getStartedActivitiesCount();
    }

    public static boolean isFeatureEnabled(Feature feature) {
        Context context = Instabug.getApplicationContext();
        if (context == null || !Instabug.isEnabled()) return false;
        if (feature == Feature.CRASH_REPORTING) {
            return CrashModule.instance.createSettings(context).isCrashReportingEnabled();
        }
        if (feature == Feature.APM) {
            return APM.isEnabled();
        }
        return isFeatureAvailable(feature);
    }

    /** Whether the SDK's server made the feature available; the stand-in server makes all available. */
    public static boolean isFeatureAvailable(Feature feature) {
        return Instabug.isBuilt();
    }

    public static InstabugColorTheme getTheme() {
        return Instabug.getTheme();
    }

    public static int getPrimaryColor() {
        return Instabug.getPrimaryColor();
    }

    private static SharedPreferences userPreferences() {
        Context context = Instabug.getApplicationContext();
        return context == null ? null : context.getSharedPreferences("instabug_user", Context.MODE_PRIVATE);
    }

    public static String getUserEmail() {
        SharedPreferences preferences = userPreferences();
        return preferences == null ? "" : preferences.getString("email", "");
    }

    public static String j() {
        return getUserEmail();
    }

    public static String getUserName() {
        SharedPreferences preferences = userPreferences();
        return preferences == null ? "" : preferences.getString("name", "");
    }

    public static String k() {
        return getUserName();
    }

    public static void setUserEmail(String email) {
        SharedPreferences preferences = userPreferences();
        if (preferences != null) preferences.edit().putString("email", email).apply();
    }

    public static void c0(String email) {
        setUserEmail(email);
    }

    public static void setUserName(String name) {
        SharedPreferences preferences = userPreferences();
        if (preferences != null) preferences.edit().putString("name", name).apply();
    }

    public static void d0(String name) {
        setUserName(name);
    }

    /** The device's push token for the user's feature requests; the stand-in has no push service. */
    public static String getPushNotificationToken() {
        return "";
    }

    public static String y() {
        return getPushNotificationToken();
    }
}
