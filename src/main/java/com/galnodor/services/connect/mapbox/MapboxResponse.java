/*
 * Gson fills these public fields from a Mapbox places reply. Each feature holds a short name, a
 * full address line and a centre given longitude first, as in [-46.6, -23.5].
 */
package com.galnodor.services.connect.mapbox;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Mapbox's answer: the places found.
 */
public class MapboxResponse {

    /**
     * Gson leaves this null when the reply has no features key.
     */
    public List<MapboxFeature> features;

    public static class MapboxFeature {
        /** The place's own name. */
        @SerializedName("text")
        public String placeName;
        /** The name with the whole address. */
        @SerializedName("place_name")
        public String fullAddress;
        /** [longitude, latitude] */
        @SerializedName("center")
        public List<Double> coordinates;
    }
}
