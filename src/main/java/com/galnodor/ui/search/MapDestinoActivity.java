/*
 * Lets the user choose a point by panning a map, and returns the camera center with its
 * reverse-geocoded address line as the result. onCreate reads the start coordinates and requests
 * the map; onMapReady centers the camera there and looks it up, and every later camera stop
 * triggers another lookup through updateAddress. Lookups run on their own threads and post back
 * through the main-thread handler, and only the newest lookup may fill the address and enable the
 * confirm button. Confirm stays disabled while a lookup is pending or after one fails.
 */
package com.galnodor.ui.search;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.mobapps.client.carvip.R;
import com.galnodor.core.Analytics;
import com.galnodor.ui.BaseActivity;
import com.galnodor.util.AppUtils;
import com.galnodor.util.ParseKeys;

import java.util.HashMap;

public class MapDestinoActivity extends BaseActivity implements OnMapReadyCallback {

    private GoogleMap map;
    private LatLng target;
    private Button confirmButton;
    private TextView addressText;
    /**
     * Created with the activity on the main thread, so posted lookup results run where views may
     * be touched.
     */
    private Handler handler = new Handler();
    /**
     * Sent as the place name; disableConfirm resets it to the unnamed-road text and a successful
     * lookup replaces it with the first address line.
     */
    private String currentAddress;
    /** The point of the latest address lookup: only its answer is shown. */
    private LatLng lookupTarget;
    /**
     * Returns the camera center at the moment of the tap with an empty address field, logs a
     * success event, and finishes.
     */
    private View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent();

            LatLng addressLatLng = new LatLng(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);

            Bundle resultBundle = new Bundle();
            resultBundle.putParcelable(ParseKeys.KEY_LOCATION, addressLatLng);
            resultBundle.putString(ParseKeys.KEY_PLACE_NAME, currentAddress);
            resultBundle.putString(ParseKeys.KEY_ADDRESS, "");

            intent.putExtra(ParseKeys.KEY_RESULT, resultBundle);
            setResult(RESULT_OK, intent);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("status", "success");
            Analytics.AnalyticsTracker.logEvent("destiny_marker", params, null);

            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("status", "started");
        Analytics.AnalyticsTracker.logEvent("destiny_marker", params, null);

        setContentLayout(R.layout.map_destino_activity);
        setupToolbar();

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);

        if (getIntent() != null) {
            // Missing extras default to 0, which puts the start point at (0, 0).
            target = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
        }

        confirmButton = findViewById(R.id.btContinuar);
        addressText = findViewById(R.id.textAdress);

        confirmButton.setOnClickListener(confirmClickListener);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        if (map != null) {
            // Starts at zoom 15.5 over the point passed in, and looks that point up at once so the
            // address shows before any camera movement.
            CameraUpdate center = CameraUpdateFactory.newLatLngZoom(target, 15.5f);
            map.moveCamera(center);
            updateAddress(target);
            map.setOnCameraIdleListener(() -> onCameraIdle());

            // A style that fails to parse is only logged; the map keeps its default look.
            boolean mStyleReady = map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.style_maps));
            if (!mStyleReady) {
                Log.e("MapsActivityRaw", "Style parsing failed.");
            }
        }
    }

    private void onCameraIdle() {
        if (map.getCameraPosition().target != null) {
            updateAddress(map.getCameraPosition().target);
        }
    }

    /**
     * Confirm is disabled first, so the old address can't be confirmed for the new point while the
     * lookup runs.
     */
    private void updateAddress(LatLng latLng) {
        disableConfirm();
        lookupTarget = latLng;
        // run is overridden, so no looper is started. The thread does the single lookup and ends.
        // Each camera stop starts another thread; an answer for an earlier stop is dropped.
        new HandlerThread("updateAdress") {
            @Override
            public void run() {
                Address address = AppUtils.getAddress(latLng, MapDestinoActivity.this);
                if (address != null) {
                    handler.post(() -> showAddress(address));
                } else {
                    handler.post(() -> showLookupFailure());
                }
            }

            private void showAddress(Address address) {
                // Compared by reference: a newer call supersedes this one even if it carries equal
                // coordinates.
                if (latLng != lookupTarget) return;
                currentAddress = address.getAddressLine(0);
                enableConfirm();
                addressText.setText(currentAddress);
            }

            private void showLookupFailure() {
                if (latLng != lookupTarget) return;
                disableConfirm();
            }
        }.start();
    }

    /**
     * Also resets currentAddress, so a failed or pending lookup never leaves a stale address for
     * the confirm handler.
     */
    public void disableConfirm() {
        currentAddress = getString(R.string.destiny_map_unnamed_road);
        confirmButton.setEnabled(false);
        confirmButton.setBackgroundResource(R.drawable.bt_model_pedir_moto_disable);
    }

    public void enableConfirm() {
        confirmButton.setEnabled(true);
        confirmButton.setBackgroundResource(R.drawable.model_pedir_moto);
    }

    /**
     * Home behaves like back; every other item is reported as handled too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return true;
    }
}
