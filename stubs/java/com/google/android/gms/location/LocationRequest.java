package com.google.android.gms.location;

/** Stand-in for Play services' LocationRequest (Play services can't run here): only carries the settings the app sets; nothing reads them back. */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long intervalMillis;
    private long fastestIntervalMillis;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public LocationRequest setInterval(long millis) {
        this.intervalMillis = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        this.fastestIntervalMillis = millis;
        return this;
    }
}
