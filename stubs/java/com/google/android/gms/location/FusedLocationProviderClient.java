package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Play services' FusedLocationProviderClient (Play services can't run here).
 * It answers from Android's own LocationManager instead of the fused location service.
 */
public final class FusedLocationProviderClient {
    /** The providers whose last known locations are compared (also checked by SettingsApi). */
    static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.FUSED_PROVIDER,
    };

    private final Context context;

    FusedLocationProviderClient(Context context) {
        Context application = context.getApplicationContext();
        this.context = application != null ? application : context;
    }

    /**
     * The newest last known location of the GPS, network and fused providers, or null when none has
     * one. Fails with the SecurityException only when every provider refused for lack of permission.
     */
    public Task<Location> getLastLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return Tasks.forResult(null);
        }
        Location newest = null;
        SecurityException denied = null;
        boolean anyAnswered = false;
        for (String provider : PROVIDERS) {
            try {
                Location location = manager.getLastKnownLocation(provider);
                anyAnswered = true;
                // The newest fix by time wins, whatever its accuracy. For example, GPS at time
                // 1000 and network at time 2000 give the network fix. The real client asks the
                // fused provider alone.
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            } catch (SecurityException e) {
                denied = e;
            } catch (IllegalArgumentException unknownProvider) {
                anyAnswered = true;
            }
        }
        if (!anyAnswered && denied != null) {
            return Tasks.forException(denied);
        }
        return Tasks.forResult(newest);
    }
}
