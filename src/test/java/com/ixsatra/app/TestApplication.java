package com.ixsatra.app;

import android.content.Context;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;
import com.ixsatra.app.utils.Settings;
import com.ixsatra.app.utils.SyncUtils;

import org.greenrobot.eventbus.EventBus;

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
        Selected.clear();
        super.attachBaseContext(base);
        // SyncUtils reads the settings as it loads, so its sync client is dropped once they exist
        clear(SyncUtils.class, "syncService");
    }

    private static void clear(Class<?> type, String... names) {
        try {
            for (String name : names) {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
