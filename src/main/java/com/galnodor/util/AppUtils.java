package com.galnodor.util;

import android.location.Location;

/** Static helpers the app's classes share (also called util, utils and common AppUtils). */
public final class AppUtils {

    private AppUtils() {
    }

    /** Written by booleanToString: "true" or "false". */
    public static boolean stringToBoolean(String value) {
        return Boolean.parseBoolean(value);
    }

    public static String booleanToString(boolean value) {
        return String.valueOf(value);
    }

    /** Distance in metres between two points. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }
}
