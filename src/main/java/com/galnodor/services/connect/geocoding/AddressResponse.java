/*
 * Plain holder of one address result, with public fields set directly, for the search screens to
 * list.
 */
package com.galnodor.services.connect.geocoding;

/**
 * A found address as the search screens list it.
 */
public class AddressResponse {
    public String name;
    public String fullAddress;
    public String formattedAddress;
    public double latitude;
    public double longitude;

    public AddressResponse() {
    }
}
