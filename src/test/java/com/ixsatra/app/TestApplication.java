package com.ixsatra.app;

import android.content.Context;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.jobs.JobActions;
import com.ixsatra.app.receivers.ApplicationLifecycleHandler;
import com.ixsatra.app.services.SyncService;
import com.ixsatra.app.utils.SentryUtils;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

/**
 * The app as Robolectric starts it for each test (robolectric.properties): every test gets a new
 * FAApplication in the same class loader, so the once-per-process state kept in static fields (the
 * open database, the settings, the stores, the event bus) is dropped first, as a new process starts
 * without it. Then FAApplication starts as it does on a device.
 */
public class TestApplication extends FAApplication {

    @Override
    protected void attachBaseContext(Context base) {
        clear(FAApplication.class, "database", "settings", "tempStorage", "cacheStore", "syncService",
                "currentLocation", "lastKnownLocation", "googleApiClient", "pendingSyncData");
        clear(FaDataStores.class, "instance");
        clear(Settings.class, "preferences");
        clear(EventBus.class, "defaultInstance");
        clear(ApplicationLifecycleHandler.class, "startedActivityCount");
        clear(LocalBroadcastManager.class, "mInstance");
        Selected.clear();
        com.ixsatra.app.utils.Entities.getInstance().setSettings(null); // read afresh from the new settings
        SentryUtils.setEnabled(false);
        SyncService.syncNotificationShown = false;
        AppHost.Geocoding.places.clear();
        super.attachBaseContext(base);
        // SyncUtils reads the settings as it loads, so its sync client is dropped once they exist and
        // the first sync's progress is read afresh from them
        clear(SyncUtils.class, "syncService");
        try {
            Constructor<SyncUtils.InitialSync> initialSync = SyncUtils.InitialSync.class.getDeclaredConstructor();
            initialSync.setAccessible(true);
            SyncUtils.initialSync = initialSync.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // JobActions, a Kotlin object, keeps in static finals the settings, context and stores of the first app
        set(JobActions.class, "settings", getSettings());
        set(JobActions.class, "context", getContext());
        set(JobActions.class, "stores", FaDataStores.getInstance());
        // so does Attachments (its cached and offline attachments are kept in the settings)
        set(Attachments.class, "settings", getSettings());
        set(Attachments.class, "dataStores", FaDataStores.getInstance());
        // and the folders of files, kept in static finals under the first app's external files folder
        File ixsaTraDir = new File(getExternalFilesDir(null), "IxsaTra");
        set(FAConstants.class, "ixsaTraDir", ixsaTraDir);
        set(FAConstants.class, "viewJobDir", new File(ixsaTraDir, "ViewJob"));
        set(Attachments.class, "attachmentsDir", new File(ixsaTraDir, "Attachments"));
        set(Attachments.class, "cachedDir", new File(ixsaTraDir, "Attachments/Cached"));
        set(Attachments.class, "offlineDir", new File(ixsaTraDir, "Attachments/Offline"));
    }

    private static void set(Class<?> type, String name, Object value) {
        try {
            Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field field = type.getDeclaredField(name);
            unsafe.putObject(unsafe.staticFieldBase(field), unsafe.staticFieldOffset(field), value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, field.getType() == int.class ? (Object) 0 : null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
