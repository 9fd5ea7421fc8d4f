package com.ixsatra.app;

import android.content.Context;

import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.db.stores.FaDataStores;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
        clear(EventBus.class, "defaultInstance");
        clear(LocalBroadcastManager.class, "mInstance");
        Selected.clear();
        super.attachBaseContext(base);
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
