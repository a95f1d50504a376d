/*
 * Before the normal app start, it closes and drops the static ObjectStore and clears the
 * ConfigManager and LocalBroadcastManager singletons.
 */
package com.galnodor;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.data.ConfigManager;
import com.galnodor.data.ObjectStore;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as the tests start it: each test is a new start of the phone, so what one process keeps
 * in static fields (the object store, the config, the local broadcast manager with the receivers of an earlier
 * test's screens) starts anew.
 */
public class TestMobAppsApplication extends MobAppsApplication {
    @Override
    public void onCreate() {
        if (ObjectStore.instance != null) {
            try {
                // The database is closed before its holder is dropped, so the earlier test's
                // connection is not left open; a failure to close stops the start.
                ObjectStore.instance.getDb().close();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            ObjectStore.instance = null;
        }
        ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // super.onCreate runs last, so the app's own setup finds no instance left over from an
        // earlier test.
        super.onCreate();
    }
}
