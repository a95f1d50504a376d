/*
 * Builds Retrofit clients for the two geocoding services. init stores both base URLs from
 * resources and must run before create or mapbox. Each of those calls then builds a fresh
 * OkHttpClient, whose interceptor appends the caller's key under that service's parameter name. It
 * pairs the client with a Retrofit that parses JSON with Gson and delivers callbacks on the main
 * thread.
 */
package com.galnodor.services.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galnodor.services.connect.mapbox.MapboxApi;
import com.galnodor.services.connect.model.AddressResponse;
import com.mobapps.client.carvip.R;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The geocoding web services: LocationIQ's reverse geocoding here, Mapbox's search in MapboxApi.
 * Their addresses come from the app's settings (init, called by the Application).
 */
public final class ConnectServiceFactory {

    /** Answers come on the main thread (Retrofit's default on Android). */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());

    private static String locationIqUrl;
    private static String mapboxUrl;

    private ConnectServiceFactory() {
    }

    public static void init(Context context) {
        locationIqUrl = context.getString(R.string.loc_iq_base_url);
        mapboxUrl = context.getString(R.string.mapbox_base_url);
    }

    /** LocationIQ, signed with the given key. */
    public static ConnectService create(String token) {
        // LocationIQ takes its key as "key", so a reverse lookup requests
        // v1/reverse.php?format=json&lat=..&lon=..&key=<token>.
        return retrofit(locationIqUrl, "key", token).create(ConnectService.class);
    }

    public static MapboxApi mapbox(String token) {
        // Mapbox takes its token as "access_token".
        return retrofit(mapboxUrl, "access_token", token).create(MapboxApi.class);
    }

    /** A Retrofit on the base URL whose requests carry the token as the given query parameter. */
    static Retrofit retrofit(String baseUrl, String tokenParameter, String token) {
        // A new client on each call, so services made with different tokens never share a key.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> {
                    // Appended to the URL of every request, after the parameters the interface has
                    // already placed there.
                    HttpUrl url = chain.request().url().newBuilder()
                            .addQueryParameter(tokenParameter, token).build();
                    return chain.proceed(chain.request().newBuilder().url(url).build());
                })
                .build();
        // Retrofit accepts only a base URL ending in "/", and the relative paths of the interfaces
        // resolve against it.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(MAIN_THREAD::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    /**
     * Latitude and longitude go as plain doubles in the lat and lon query parameters.
     */
    public interface ConnectService {
        /** The address at the point (LocationIQ reverse geocoding). */
        @GET("v1/reverse.php?format=json")
        Call<AddressResponse> getAddressInfo(@Query("lat") double lat, @Query("lon") double lon);
    }
}
