/*
 * Stateless static helpers that the app's screens call directly. They cover boolean and string
 * conversion, geodesic distance and bounds, connectivity, snackbars and dialogs, the keyboard,
 * phone calls behind the CALL_PHONE permission, Geocoder lookups, random strings, colour alpha,
 * session and preference clearing, parsing route points from cloud results, and the signing key
 * hash. The only shared state is the Random used by randomString. getAddress blocks on the
 * Geocoder, and callPhone may need a second call once the permission answer comes back.
 */
package com.galnodor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.galnodor.data.PreferenceManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.maps.android.SphericalUtil;
import com.parse.ParseUser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/** Static helpers the app's classes share. */
public final class AppUtils {

    /** The SharedPreferences file PreferenceManager keeps its flags in. */
    private static final String PREFS_NAME = "passageiroSharedPreferences";

    /**
     * 62 letters and digits; randomString draws each character with an equal chance by index
     * RANDOM.nextInt(62).
     */
    private static final String RANDOM_CHARACTERS =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    /**
     * One instance shared by every randomString call.
     */
    private static final Random RANDOM = new Random();

    /**
     * Private so the class is never instantiated.
     */
    private AppUtils() {
    }

    /** Written by booleanToString: "true" or "false". */
    public static boolean stringToBoolean(String value) {
        // Only "true", in any letter case, gives true; null and any other text give false.
        return Boolean.parseBoolean(value);
    }

    public static String booleanToString(boolean value) {
        return String.valueOf(value);
    }

    /** Distance in metres between two points. */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        // distanceBetween writes the distance into results[0] and writes bearings only into a
        // longer array, so one slot is enough.
        float[] results = new float[1];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0];
    }

    /** Whether the device has a connected network. */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when there is no default network, so the null check comes
        // before isConnected.
        NetworkInfo network = manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** A short message at the bottom of the screen, on the given background and text colours. */
    public static void showMessage(Activity activity, String message, @ColorInt int backgroundColor,
                                   @ColorInt int textColor) {
        // Builds the same long snackbar as the other overload, then overrides its colours before
        // show.
        snackbar(activity, message)
                .setBackgroundTint(backgroundColor)
                .setTextColor(textColor)
                .show();
    }

    /** A short message at the bottom of the screen: the title, then the message when there is one. */
    public static void showMessage(Activity activity, String title, String message) {
        // For example, title "Error" and message "Timeout" show as two lines; a null message shows
        // only the title.
        snackbar(activity, message == null ? title : title + "\n" + message).show();
    }

    private static Snackbar snackbar(Activity activity, String text) {
        // Anchored on android.R.id.content, the root of the activity's own layout, so the activity
        // must already have its content set.
        return Snackbar.make(activity.findViewById(android.R.id.content), text, Snackbar.LENGTH_LONG);
    }

    /** A dialog with a title, a message and an OK button that closes it. */
    public static void showAlert(Activity activity, String title, String message) {
        // The OK button only dismisses; no other action follows.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** Hides the soft keyboard of the activity's window. */
    public static void hideKeyboard(Activity activity) {
        // getCurrentFocus is null when no view has focus; the decor view still supplies a window
        // token for the call below.
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager manager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Calls the number when the app may make calls; otherwise asks for that permission with the
     * given request code (the activity gets the answer in onRequestPermissionsResult).
     */
    public static void callPhone(Activity activity, String phone, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE)
                == PackageManager.PERMISSION_GRANTED) {
            // ACTION_CALL places the call without the dialer's confirmation, which is why the
            // CALL_PHONE check comes first; the number is appended after "tel:" as given.
            activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phone)));
        } else {
            // Nothing is retried here: once permission is granted, the caller must call this
            // method again from onRequestPermissionsResult.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CALL_PHONE}, requestCode);
        }
    }

    /** A point is valid when it lies within the latitude and longitude ranges and is not 0,0 (no position). */
    public static boolean isValidCoordinate(LatLng latLng) {
        // Null is rejected before its fields are read, and (0,0) is refused even though it is in
        // range; for example, latitude 91 with longitude 10 is false.
        return latLng != null
                && !(latLng.latitude == 0 && latLng.longitude == 0)
                && Math.abs(latLng.latitude) <= 90
                && Math.abs(latLng.longitude) <= 180;
    }

    /** The image of a Base64 string. */
    public static Bitmap decodeBitmap(String encoded) {
        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image.
        byte[] bytes = Base64.decode(encoded, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * The address the device's Geocoder gives for the point, or null when it knows none or can't
     * be reached. Blocks: call it off the main thread.
     */
    public static Address getAddress(LatLng latLng, Context context) {
        try {
            // Asks for at most one result; only IOException is caught, so other exceptions reach
            // the caller, and a null latLng throws before any lookup.
            List<Address> addresses = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(latLng.latitude, latLng.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The box whose sides lie {@code radius} metres north, south, east and west of the point. */
    public static RectangularBounds getBounds(LatLng center, int radius) {
        // Headings are degrees clockwise from north, so 180 is south, 0 north, 270 west and 90
        // east.
        LatLng south = SphericalUtil.computeOffset(center, radius, 180);
        LatLng north = SphericalUtil.computeOffset(center, radius, 0);
        LatLng west = SphericalUtil.computeOffset(center, radius, 270);
        LatLng east = SphericalUtil.computeOffset(center, radius, 90);
        // The southwest corner takes the south latitude and the west longitude, and the northeast
        // corner the opposite pair; a radius of 1000 gives a box about 2 km on each side.
        return RectangularBounds.newInstance(new LatLng(south.latitude, west.longitude),
                new LatLng(north.latitude, east.longitude));
    }

    /** A string of the given length of random letters and digits. */
    public static String randomString(int length) {
        // A length of 0 gives an empty string; a negative length makes the StringBuilder
        // constructor throw NegativeArraySizeException.
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(RANDOM_CHARACTERS.charAt(RANDOM.nextInt(RANDOM_CHARACTERS.length())));
        }
        return builder.toString();
    }

    /** The colour with its alpha multiplied by the factor. */
    @ColorInt
    public static int adjustAlpha(@ColorInt int color, float factor) {
        // For example, alpha 255 with factor 0.5 gives 127.5, which rounds to 128; the RGB
        // channels are kept as they are.
        int alpha = Math.round(Color.alpha(color) * factor);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /** Logs the Parse user out and empties the session store (PreferenceManager's object store). */
    public static void clearSession(Context context) {
        // Parse logs out first, then the local object store is emptied, so no stored object
        // outlives the session.
        ParseUser.logOut();
        new PreferenceManager(context).clearAllObjects();
    }

    /** Empties the SharedPreferences PreferenceManager keeps beside its object store. */
    public static void clearPreferences(Context context) {
        // clear removes every key in that file, and apply writes it to disk asynchronously, so the
        // call returns before the write finishes.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * The route points of a cloud function result, each a map with "latitude" and "longitude"
     * numbers; null when there are none.
     */
    public static List<LatLng> toLatLngList(ArrayList<Object> points) {
        // A null input gives null, while an empty list gives an empty list.
        if (points == null) {
            return null;
        }
        List<LatLng> latLngs = new ArrayList<>(points.size());
        for (Object point : points) {
            // Each element must be a Map, or a ClassCastException is thrown; a missing key fails
            // when it is unboxed.
            Map<?, ?> map = (Map<?, ?>) point;
            // Going through Number accepts both integer and decimal values; an integer 10 becomes
            // 10.0.
            latLngs.add(new LatLng(((Number) map.get("latitude")).doubleValue(),
                    ((Number) map.get("longitude")).doubleValue()));
        }
        return latLngs;
    }

    /**
     * The key hash of the app's signing certificate (SHA-1, Base64), the form backends register
     * an Android app by; null when the package has no signature.
     */
    @SuppressWarnings("deprecation")
    public static String getHashKey(Context context) {
        try {
            // Only the first signature is hashed, even when the package reports several.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures != null && signatures.length > 0) {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");
                // SHA-1 gives 20 bytes, which NO_WRAP encodes as 28 Base64 characters on one line.
                return Base64.encodeToString(digest.digest(signatures[0].toByteArray()), Base64.NO_WRAP);
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }
}
