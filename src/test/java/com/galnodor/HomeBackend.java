/*
 * Static helpers for the home-screen tests. They sign up a client on a running Parse server, fake
 * the phone's location fix, make server-side changes with the master key, end sessions on the
 * server, and inspect the dialogs on screen. They rely on that server and on the Robolectric
 * application already running.
 */
package com.galnodor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnodor.core.AppCore;
import com.galnodor.models.Client;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** What the home screens' tests set up: a signed-in client, the phone's position, server-side changes. */
public final class HomeBackend {
    private HomeBackend() {
    }

    /** A new user, signed in, with its client row, loaded as the app's sync would. */
    public static Client signedInClient() throws Exception {
        ParseUser user = new ParseUser();
        user.setUsername("home-" + UUID.randomUUID());
        user.setPassword("secret");
        // signUp also signs the user in, so the user becomes the current ParseUser, and the later
        // calls act as that user.
        user.signUp();
        Client client = new Client();
        client.put("user", user);
        client.put("nome", "Maria Teste");
        client.save();
        // loadClient is called only after save, so the client row, which points to the user
        // through "user", already exists on the server.
        AppCore.INSTANCE.loadClient();
        ((MobAppsApplication) RuntimeEnvironment.getApplication()).getDataManager().setClientId(client.getObjectId());
        return client;
    }

    /** The phone lets the app use its location, which is on at the point. */
    public static void standAt(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, so checks for either coarse or fine location
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Setting LOCATION_MODE marks location as switched on in the system settings; the GPS
        // provider is then enabled separately.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        // A current timestamp makes the fix fresh, for code that checks how old a location is.
        location.setTime(System.currentTimeMillis());
        // Only the last known location is set; location listeners receive no updates from this.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /** A REST call with the master key (changes only the server can make); returns the status. */
    public static int master(String method, String path, String json) throws Exception {
        // path is relative to the server's Parse root, for example "classes/Client" for rows of
        // the Client class.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/" + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "carvip-app");
        // The master key lets the call bypass the class and row permissions that a client key is
        // subject to.
        connection.setRequestProperty("X-Parse-Master-Key", "carvip-master");
        connection.setRequestProperty("Content-Type", "application/json");
        // A null json sends no body, as for a GET or a DELETE.
        if (json != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the reply. The status is returned, not
        // checked, so the caller asserts on it.
        return connection.getResponseCode();
    }

    /** Ends the session on the server, as when the user logs out on another phone. */
    public static int logoutOnServer(String sessionToken) throws Exception {
        HttpURLConnection logout = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/logout").openConnection();
        logout.setRequestMethod("POST");
        logout.setRequestProperty("X-Parse-Application-Id", "carvip-app");
        // This logout uses the client key plus the user's own session token, so the server ends
        // exactly that session, the same way a logout from a device would. AppCoreTest expects
        // status 200.
        logout.setRequestProperty("X-Parse-Client-Key", "carvip-client");
        logout.setRequestProperty("X-Parse-Session-Token", sessionToken);
        return logout.getResponseCode();
    }

    /** Whether a dialog on screen shows the text (any kind of dialog). */
    public static boolean dialogShows(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Dialogs that have since been dismissed are skipped by the isShowing check, so only
            // dialogs still on screen count.
            if (dialog.isShowing() && shows(dialog.getWindow().getDecorView(), text)) return true;
        }
        return false;
    }

    /**
     * Searches the view tree depth-first for a TextView whose whole text equals the given text.
     * Buttons are TextViews, so button labels match too, and text that is only a substring does
     * not match.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** How many rows of the class match the where clause (JSON), read with the master key. */
    public static int countWhere(String className, String where) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/" + className
                + "?count=1&limit=0&where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
        connection.setRequestProperty("X-Parse-Application-Id", "carvip-app");
        connection.setRequestProperty("X-Parse-Master-Key", "carvip-master");
        try (InputStream in = connection.getInputStream()) {
            // getInputStream throws IOException on an error status, which fails the test instead
            // of returning a count.
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getInt("count");
        }
    }
}
