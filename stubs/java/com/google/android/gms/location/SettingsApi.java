package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Play services' SettingsApi (Play services can't run here).
 * It answers from Android's LocationManager: SUCCESS when the GPS, network or fused provider is enabled; otherwise
 * RESOLUTION_REQUIRED with a Status whose resolution opens the system location settings screen.
 */
public final class SettingsApi {
    SettingsApi() {
    }

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context context = client.getContext();
        Status status;
        // Neither the LocationRequests nor alwaysShow are read. Any one enabled provider gives
        // SUCCESS, so a PRIORITY_HIGH_ACCURACY request passes here with only the network provider
        // on.
        if (isAnyProviderEnabled(context)) {
            status = new Status(LocationSettingsStatusCodes.SUCCESS);
        } else {
            Intent settings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            PendingIntent resolution = PendingIntent.getActivity(context, 0, settings, PendingIntent.FLAG_IMMUTABLE);
            status = new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is turned off", resolution);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }

    private static boolean isAnyProviderEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return false;
        }
        for (String provider : FusedLocationProviderClient.PROVIDERS) {
            try {
                if (manager.isProviderEnabled(provider)) {
                    return true;
                }
            } catch (IllegalArgumentException unknownProvider) {
                // This provider does not exist on the device; try the next one.
            }
        }
        return false;
    }
}
