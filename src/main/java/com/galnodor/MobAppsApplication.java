/*
 * Boots the app process and holds what its screens share. onCreate registers the Parse model
 * classes, connects Parse to the server named in the string resources with the local datastore on,
 * creates the session store, gives the geocoding factory its base URLs and starts counting visible
 * activities. The two sync methods queue their work on one background thread. A user refresh and a
 * client load therefore never run at once, and they finish in the order they were asked for. The
 * client load writes its results into the session store and then broadcasts ACTION_SYNCED.
 */
package com.galnodor;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.login.LoginManager;
import com.galnodor.core.AppCore;
import com.galnodor.data.ConfigManager;
import com.galnodor.data.PreferenceManager;
import com.galnodor.models.Client;
import com.galnodor.models.Ride;
import com.galnodor.services.connect.ConnectServiceFactory;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app: starts Parse against the server its settings name, and holds the session store
 * (PreferenceManager) and the server config (ConfigManager) the screens share.
 */
public class MobAppsApplication extends Application {

    /** True while one of the app's activities is on screen. */
    public static boolean isForeground = false;

    private PreferenceManager preferences;
    /**
     * Started minus stopped activities. Only ForegroundTracker changes it, from lifecycle
     * callbacks that Android delivers on the main thread.
     */
    private int startedActivities = 0;
    /** The syncs run one after the other, off the main thread. */
    private final ExecutorService sync = Executors.newSingleThreadExecutor();

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before Parse.initialize so that queries on these classes yield Client and
        // Ride objects.
        ParseObject.registerSubclass(Client.class);
        ParseObject.registerSubclass(Ride.class);
        // The local datastore enabled here is what lets startDataSync pin the client.
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .enableLocalDataStore()
                .build());
        preferences = new PreferenceManager(this);
        // Must run before any geocoding service is built, because it supplies their base URLs.
        ConnectServiceFactory.init(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
    }

    public PreferenceManager getDataManager() {
        return preferences;
    }

    public ConfigManager getConfig() {
        return ConfigManager.getInstance(this);
    }

    /**
     * The signed-in client's row, by the id the session keeps.
     */
    public ParseObject getUserProfile() {
        // Builds a pointer from the stored id without a network call; its fields stay unfetched
        // until someone fetches it.
        return ParseObject.createWithoutData(Client.class, preferences.getClientId());
    }

    /**
     * Signs out of Parse and Facebook and forgets the session.
     */
    public void logout() {
        ParseUser.logOut();
        LoginManager.getInstance().logOut();
        preferences.logout();
    }

    /**
     * Fetches the signed-in user again from the server.
     */
    public void startUserSync() {
        // Queued behind any sync already running. A failed fetch is only logged, and the cached
        // user stays as it was.
        sync.execute(() -> {
            try {
                ParseUser.getCurrentUser().fetch();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Loads the signed-in client and keeps what the screens read of it, then tells them
     * (ACTION_SYNCED).
     */
    public void startDataSync() {
        sync.execute(() -> {
            try {
                // When the user has no client row, getFirst throws. That skips every write below,
                // but not the broadcast.
                Client client = AppCore.INSTANCE.loadClient();
                preferences.setClientId(client.getObjectId());
                // Only a non-empty CPF counts: null and "" both give false.
                preferences.setHasCpf(client.getString(ParseKeys.CLIENT_CPF) != null
                        && !client.getString(ParseKeys.CLIENT_CPF).isEmpty());
                // With no plant set, the previously stored plant id is left as it was.
                if (client.getParseObject(ParseKeys.CLIENT_PLANT) != null) {
                    preferences.setPlantId(client.getParseObject(ParseKeys.CLIENT_PLANT).getObjectId());
                }
                preferences.setUserId(ParseUser.getCurrentUser().getObjectId());
                // Keeps a copy of the row in the local datastore without waiting for it.
                client.pinInBackground();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // Sent after the try, so it also goes out when the load failed. Listeners learn that
            // the sync ended, not that it succeeded.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ParseKeys.ACTION_SYNCED));
        });
    }

    public boolean isLocationEnabled() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // True when either the GPS or the network provider is on; both off gives false.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Counts activities in the started state. Example: A starts (1, foreground), B starts over it
     * (2), A stops (1, still foreground), B stops (0, background). Android starts the next
     * activity before stopping the previous one, so a switch between screens never drops the count
     * to zero.
     */
    private class ForegroundTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityStarted(Activity activity) {
            isForeground = ++startedActivities > 0;
        }

        @Override
        public void onActivityStopped(Activity activity) {
            isForeground = --startedActivities > 0;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
