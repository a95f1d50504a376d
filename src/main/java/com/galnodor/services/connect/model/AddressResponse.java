/*
 * Gson fills these public fields from a LocationIQ reply. The nested details map the JSON keys
 * state, city, suburb, house_number and postcode onto names that match the getters of
 * android.location.Address.
 */
package com.galnodor.services.connect.model;

import com.google.gson.annotations.SerializedName;

/**
 * LocationIQ's answer for a point: the full address line and its parts.
 */
public class AddressResponse {

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("address")
    public AddressDetails addressDetails;

    /**
     * Any key missing from the address object leaves its field null.
     */
    public static class AddressDetails {
        @SerializedName("state")
        public String adminArea;
        @SerializedName("city")
        public String subAdminArea;
        @SerializedName("suburb")
        public String subLocality;
        @SerializedName("house_number")
        public String subThoroughfare;
        @SerializedName("postcode")
        public String postalCode;
    }
}
