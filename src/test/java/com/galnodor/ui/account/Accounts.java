/*
 * Sets up and inspects backend state for the account tests. newPhone and newClient create a fresh
 * signed-up user and that user's client row on the Parse server. signApp gives the Robolectric
 * package a signing certificate. latestCode reads the newest verification-code row directly over
 * the server's REST interface using the master key, which is independent of any signed-in user.
 */
package com.galnodor.ui.account;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;

import com.galnodor.models.Client;
import com.galnodor.util.ParseKeys;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the account tests share: clients made on the backend, and the codes it keeps (read with the master key). */
public final class Accounts {
    private Accounts() {
    }

    /** A mobile number no test used before (area code 11, 9 digits). */
    public static String newPhone() {
        // Adds a value below 90,000,000 to 10,000,000, so the suffix always has eight digits
        // (10000000 to 99999999) and the whole string has eleven, for example "119" + "12345678".
        return "119" + (10_000_000 + ThreadLocalRandom.current().nextInt(90_000_000));
    }

    /** A signed-in user (user name: the phone) with his client row. */
    public static Client newClient(String phone, String password) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(phone);
        user.setPassword(password);
        // signUp leaves this user as the current Parse user, which is why callers log out
        // afterwards when they need a signed-out app.
        user.signUp();
        Client client = new Client();
        // The client row points back to the user and repeats the phone. The e-mail embeds the
        // phone, so each new phone gives a distinct address.
        client.put("user", user);
        client.put(ParseKeys.PHONE, phone);
        client.put(ParseKeys.NAME, "Maria Souza");
        client.put(ParseKeys.EMAIL, "maria" + phone + "@example.com");
        client.save();
        return client;
    }

    /** The app is signed, as installed on a phone (the SMS hash is made from its certificate). */
    public static void signApp(Context context) {
        // Writes the signatures on the package info that Robolectric keeps for the app, so code
        // reading the app's signatures sees this certificate.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
            new Signature[] {new Signature("30820122300d06092a864886f70d01010105000382010f00")};
    }

    /** The latest code the server made for this phone or e-mail (its CodigoVerificacao row), or null. */
    public static JSONObject latestCode(String destino) {
        try {
            // The where clause is a JSON match on the destino column, URL-encoded. Ordering by
            // -createdAt with limit=1 keeps only the newest row.
            String where = URLEncoder.encode(new JSONObject().put("destino", destino).toString(), "UTF-8");
            HttpURLConnection get = (HttpURLConnection) new URL(
                "http://127.0.0.1:1337/parse/classes/CodigoVerificacao?order=-createdAt&limit=1&where=" + where).openConnection();
            get.setRequestProperty("X-Parse-Application-Id", "carvip-app");
            get.setRequestProperty("X-Parse-Master-Key", "carvip-master");
            try (InputStream in = get.getInputStream()) {
                JSONArray rows = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("results");
                // An empty results array means no code exists yet; callers poll for that as null.
                return rows.length() == 0 ? null : rows.getJSONObject(0);
            }
        } catch (IOException | JSONException e) {
            // Network and JSON failures become unchecked, so callers, including Await.until
            // lambdas, need not catch them.
            throw new IllegalStateException(e);
        }
    }
}
