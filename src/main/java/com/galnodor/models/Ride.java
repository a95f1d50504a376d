/*
 * Parse subclass for a ride, which pages through the client's rides and exposes typed getters over
 * the row. skip counts rides, not pages: with 20 per page, the third page starts at skip 40. The
 * destination is held in two fields. RACE_DESTINATIONS is an array of [latitude, longitude] pairs,
 * and RIDE_DESTINATION is a single pair.
 */
package com.galnodor.models;

import com.galnodor.util.ParseKeys;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.json.JSONArray;

import java.util.List;

/**
 * A ride ("Corrida" row). The screens that request a ride write it field by field; the history
 * and ride-in-progress screens read it through these getters.
 */
@ParseClassName(ParseKeys.RIDE_CLASS)
public class Ride extends ParseObject {

    /** Rides per history page. */
    private static final int PAGE_SIZE = 20;

    public Ride() {
    }

    /**
     * One page of the client's rides, newest first, starting at {@code skip}. Blocks on the
     * network; an empty list means there are no more rides.
     */
    public List<Ride> fetchRides(int skip, ParseObject client) throws ParseException {
        ParseQuery<Ride> query = ParseQuery.getQuery(Ride.class);
        query.whereEqualTo(ParseKeys.RACE_CLIENT, client);
        // Descending createdAt keeps the newest rides on the first page.
        query.orderByDescending("createdAt");
        query.setSkip(skip);
        // A page shorter than 20 is the last one. A full page may still be followed by an empty
        // one.
        query.setLimit(PAGE_SIZE);
        // find blocks on the network, so it must be called off the main thread.
        return query.find();
    }

    /** The pick-up point. */
    public ParseGeoPoint getOrigin() {
        return getParseGeoPoint(ParseKeys.RIDE_ORIGIN);
    }

    /** The pick-up address as written when the ride was requested. */
    public String getOriginAddress() {
        return getString(ParseKeys.RACE_ORIGIN_ADDRESS);
    }

    /** The requested destination (the first of the ride's destinations) as a point. */
    public ParseGeoPoint getDestination() {
        JSONArray destinations = getJSONArray(ParseKeys.RACE_DESTINATIONS);
        // Only the first pair is read. A missing array or a missing first element gives null.
        JSONArray latLng = destinations != null ? destinations.optJSONArray(0) : null;
        if (latLng == null) {
            return null;
        }
        // Element 0 is taken as latitude and element 1 as longitude; a missing number reads as
        // NaN.
        return new ParseGeoPoint(latLng.optDouble(0), latLng.optDouble(1));
    }

    /** The destination's name, as shown to the passenger. */
    public String getDestinationAddress() {
        return getString(ParseKeys.RACE_DESTINATION_NAME);
    }

    /** The ride's destination as [latitude, longitude], as the ride details screen reads it. */
    public JSONArray getDestinyLatLng() {
        return getJSONArray(ParseKeys.RIDE_DESTINATION);
    }

    /** Pointer to the ride's status row; its objectId is one of RideStatusRefs. */
    public ParseObject getStatus() {
        return getParseObject(ParseKeys.RIDE_STATUS);
    }

    /** The ride's charged value, as the ride details screen reads it. */
    public Number getPrice() {
        return getNumber(ParseKeys.RIDE_PRICE);
    }
}
