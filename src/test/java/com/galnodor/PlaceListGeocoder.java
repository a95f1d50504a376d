/*
 * A Robolectric shadow of Geocoder that answers reverse lookups from a local HTTP service.
 * isPresent always reports that a geocoder exists, and getFromLocation fetches one JSON place for
 * the point and copies its fields into a single Address. It returns that one address whatever
 * maxResults asks for.
 */
package com.galnodor;

import android.location.Address;
import android.location.Geocoder;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The phone's geocoder, as the platform's answers on a phone: the address of a point is that of the
 * nearest place of the geocoding replacement's place list (stubs/geo, on this machine). Named in
 * robolectric.properties.
 */
@Implements(Geocoder.class)
public class PlaceListGeocoder {
    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        // Locale.US keeps a decimal point in the coordinates; a locale such as pt-BR would format
        // %f with a comma. %f also rounds each coordinate to six decimals.
        URL url = new URL(String.format(Locale.US, "http://127.0.0.1:8090/v1/reverse.php?lat=%f&lon=%f&format=json", latitude, longitude));
        try (InputStream in = url.openStream()) {
            JSONObject place = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            JSONObject parts = place.getJSONObject("address");
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, place.getString("display_name"));
            // getString throws when a key is missing, so a place that lacks any of these address
            // fields fails the whole lookup.
            address.setThoroughfare(parts.getString("road"));
            address.setSubThoroughfare(parts.getString("house_number"));
            address.setSubLocality(parts.getString("suburb"));
            // The city value fills both the sub-admin area and the locality.
            address.setSubAdminArea(parts.getString("city"));
            address.setLocality(parts.getString("city"));
            address.setAdminArea(parts.getString("state"));
            address.setPostalCode(parts.getString("postcode"));
            address.setCountryName(parts.getString("country"));
            address.setLatitude(place.getDouble("lat"));
            address.setLongitude(place.getDouble("lon"));
            return Collections.singletonList(address);
        } catch (JSONException e) {
            // JSON errors are wrapped in IOException, the only exception getFromLocation declares,
            // so callers see them as a failed lookup.
            throw new IOException(e);
        }
    }
}
