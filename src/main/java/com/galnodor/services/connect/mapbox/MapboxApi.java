/*
 * Retrofit interface for Mapbox place search. create returns an implementation with the token
 * attached through ConnectServiceFactory. For a search of "av paulista" near longitude -46.65,
 * latitude -23.56, the path becomes geocoding/v5/mapbox.places/av paulista.json with
 * proximity=-46.65,-23.56. Retrofit URL-encodes the path segment, and a null bbox adds no
 * parameter.
 */
package com.galnodor.services.connect.mapbox;

import com.galnodor.services.connect.ConnectServiceFactory;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Mapbox forward geocoding (places matching a text, nearest the proximity point first).
 */
public interface MapboxApi {

    /** Mapbox, signed with the given access token. */
    static MapboxApi create(String token) {
        // Requires ConnectServiceFactory.init to have run, since the base URL comes from it.
        return ConnectServiceFactory.mapbox(token);
    }

    /**
     * @param query the text followed by ".json"
     * @param proximity "lng,lat"
     * @param bbox "minLng,minLat,maxLng,maxLat", or null for none
     */
    @GET("geocoding/v5/mapbox.places/{query}")
    Call<MapboxResponse> searchMapBox(@Path("query") String query, @Query("autocomplete") boolean autocomplete,
                                      @Query("country") String country, @Query("language") String language,
                                      @Query("limit") int limit, @Query("proximity") String proximity,
                                      @Query("bbox") String bbox);
}
