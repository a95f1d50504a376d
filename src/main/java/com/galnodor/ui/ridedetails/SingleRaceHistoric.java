/*
 * Shows one past ride: its driver, vehicle, price, status, a map of its route and its star rating,
 * and lets the user rate a finished ride that has no rating yet. onCreate binds the views,
 * requests the map asynchronously and loads the ride from the Parse local datastore. When the ride
 * arrives, bindRaceDetails fills in status and price, calls the getDriver cloud function and
 * queries the rating, and each answer lands in its own callback. The map and the ride can arrive
 * in either order and share currentRide and mMap, so whichever arrives second draws the markers.
 */
package com.galnodor.ui.ridedetails;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mobapps.client.carvip.R;
import com.galnodor.util.ParseKeys;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.ui.BaseActivity;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SingleRaceHistoric extends BaseActivity implements OnMapReadyCallback {

    /**
     * Set only in onRaceLoaded. Every later step, including the markers and the rating saves,
     * reads the ride from here.
     */
    private ParseObject currentRide;

    private TextView driverNameTv,
            motoTv,
            plateTv,
            priceTv,
            statusTv;

    private RatingBar ratingBar;

    private ImageView fotoTaxista;

    /**
     * Null until onMapReady runs, and drawRide does nothing while it is null.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.single_race_historic_activity);

        driverNameTv = findViewById(R.id.textNameDriver);
        motoTv = findViewById(R.id.textMoto);
        plateTv = findViewById(R.id.textPlaca);
        priceTv = findViewById(R.id.textPrice);

        ratingBar = findViewById(R.id.ratingRace);

        statusTv = findViewById(R.id.statusRace);

        fotoTaxista = findViewById(R.id.fotoTaxista);

        Button btBack = findViewById(R.id.btBack);
        btBack.setOnClickListener(this::onBackClick);

        SlidingUpPanelLayout slider = findViewById(R.id.container);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.raceMap);
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // The panel starts expanded so the details show over the map right away.
        slider.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

        loadRace();
    }

    private void onBackClick(View view) {
        onBackPressed();
    }

    private void loadRace() {
        // The driver name is filled in only after a load, so a non-empty name means the details
        // are already shown and no second query starts.
        if (!driverNameTv.getText().toString().isEmpty()) {
            return;
        }
        try {
            String rideId = getIntent().getStringExtra(ParseKeys.RIDE_ID_EXTRA);
            ParseQuery<ParseObject> rideQuery = ParseQuery.getQuery(ParseKeys.RIDE_CLASS);
            // Reads only the locally pinned copy of the ride, not the server. The ride must
            // already be stored locally, or the callback gets an error and nothing is shown.
            rideQuery.fromLocalDatastore();
            rideQuery.getInBackground(rideId, this::onRaceLoaded);
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    private void onRaceLoaded(ParseObject ride, ParseException error) {
        // On an error the screen keeps its empty layout and no message is shown.
        if (error == null) {
            currentRide = ride;
            bindRaceDetails();
        }
    }

    private void bindRaceDetails() {

        /* Driver object */
        ParseObject driver = this.currentRide.getParseObject(ParseKeys.RIDE_DRIVER);
        if (driver != null) {
            HashMap<String, Object> parameters = new HashMap<>();
            // Driver details come from the cloud function, which receives only the driver's object
            // id, not from the pointer's own fields.
            parameters.put("driverID", driver.getObjectId());
            ParseCloud.callFunctionInBackground("getDriver", parameters, this::onDriverLoaded);
        }

        String status = "";
        /* Ride Status */
        ParseObject rideStatus = this.currentRide.getParseObject(ParseKeys.RIDE_STATUS);
        if (rideStatus != null) {
            // The status object's id is compared with the references in RideStatusRefs. Any other
            // status leaves statusTv unchanged, and a missing status leaves an empty string that
            // matches none of them.
            status = rideStatus.getObjectId();
            if (status.equals(RideStatusRefs.CANCELED_BY_CLIENT) || status.equals(RideStatusRefs.CANCELED_BY_DRIVER)) {
                statusTv.setText(getString(R.string.singles_race_historic_canceled));
            } else if (status.equals(RideStatusRefs.FINISHED)) {
                statusTv.setText(getString(R.string.singles_race_historic_finished));
            }
        }

        drawRide(status);

        // Currency formatting follows the device's default locale. A missing price shows the
        // zero-value string instead.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        Number ridePrice = this.currentRide.getNumber(ParseKeys.RIDE_PRICE);
        if (ridePrice != null) {
            priceTv.setText(format.format(ridePrice.doubleValue()));
        } else {
            priceTv.setText(getString(R.string.singles_race_historic_zero_value));
        }

        ParseQuery<ParseObject> rateQuery = ParseQuery.getQuery(ParseKeys.RATING_CLASS);
        rateQuery.whereEqualTo(ParseKeys.RATING_RIDE, this.currentRide);

        // rideStatus is passed along so the rating callback can decide whether the user may rate.
        rateQuery.getFirstInBackground((qrating, e) -> onRatingQueried(rideStatus, qrating, e));

    }

    /** The ride's origin, and a finished ride's destination, on the map, which then fits them. */
    private void drawRide(String status) {
        /* Ride Source LatLng */
        ParseGeoPoint geoPoint = this.currentRide.getParseGeoPoint(ParseKeys.RIDE_ORIGIN);

        /* Ride destination LatLng */
        ArrayList destinationArray = (ArrayList)this.currentRide.get(ParseKeys.RIDE_DESTINATION);

        // Collects each drawn point so the camera can later fit all of them.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Markers are drawn only once the map is there; onMapReady draws a ride that came first.
        if(mMap != null) {
            if (geoPoint != null) {
                mMap.addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_local))
                        .position(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude())));
                builder.include(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
            }
            // Only finished rides show a destination. Its list holds latitude at index 0 and
            // longitude at index 1, both read as Double.
            if(status.equals(RideStatusRefs.FINISHED) && destinationArray != null) {
                mMap.addMarker(new MarkerOptions()
                    .position(new LatLng((Double) destinationArray.get(0), (Double) destinationArray.get(1))));
                builder.include(new LatLng((Double) destinationArray.get(0), (Double) destinationArray.get(1)));
            }

            // Fitting the camera waits until the map has loaded, because a bounds update needs the
            // map's laid-out size.
            mMap.setOnMapLoadedCallback(() -> fitMapBounds(builder));
        }
    }

    private void onDriverLoaded(ParseObject databaseDriver, ParseException err) {
        if (err == null) {

            driverNameTv.setText(databaseDriver.getString(ParseKeys.DRIVER_NAME));
            motoTv.setText(databaseDriver.getString(ParseKeys.DRIVER_MOTO));
            plateTv.setText(databaseDriver.getString(ParseKeys.DRIVER_PLATE));

            ParseFile file = databaseDriver.getParseFile("foto");

            // The texts are set before this check, but Glide must not start a load for an activity
            // that is finishing or destroyed, so the photo is skipped in that case.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Without a stored photo, the placeholder drawable itself is loaded and cropped to a
            // circle like a real photo.
            if (file != null) {
                Glide.with(SingleRaceHistoric.this)
                        .load(file.getUrl())
                        .circleCrop()
                        .placeholder(R.drawable.photo_perfil)
                        .into(fotoTaxista);
            } else {
                Glide.with(SingleRaceHistoric.this)
                        .load(R.drawable.photo_perfil)
                        .circleCrop()
                        .into(fotoTaxista);
            }
        }
    }

    private void fitMapBounds(LatLngBounds.Builder builder) {

        LatLngBounds bounds = builder.build();

        // Fits all included points with 50 pixels of padding on each side.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 50);

        mMap.animateCamera(cu, new GoogleMap.CancelableCallback() {
            @Override
            public void onFinish() {
                // After the fit, zooms out by 0.8 of a level for extra margin. For example, a fit
                // at zoom 15 ends at zoom 14.2.
                mMap.animateCamera(CameraUpdateFactory.zoomTo(mMap.getCameraPosition().zoom - 0.8f));
            }

            @Override
            public void onCancel() {}
        });
    }

    private void onRatingQueried(ParseObject rideStatus, ParseObject qrating, ParseException e) {

        String status = "";

        if(rideStatus != null) {
            status = rideStatus.getObjectId();
        }

        // getFirstInBackground reports an error when no rating matches the ride, so the outer else
        // branch handles rides that were never rated.
        if (e == null) {


            Number mRating = qrating.getNumber(ParseKeys.RATING_VALUE);

            if (mRating != null) {
                // A stored zero on a finished ride counts as unrated. Input here is written into
                // that stored rating and acknowledged.
                if (mRating.floatValue() == 0 && status.equals(RideStatusRefs.FINISHED)) {
                    ratingBar.setIsIndicator(false);
                    Toast.makeText(this, getString(R.string.singles_race_historic_please_rate_race), Toast.LENGTH_SHORT).show();
                    ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> showRatingAcknowledgement(qrating, bar, rating, fromUser));
                } else {
                    ratingBar.setRating(mRating.floatValue());
                    ratingBar.setIsIndicator(true);
                }
            } else {
                // A rating row that has no value stays read-only.
                ratingBar.setIsIndicator(true);
            }
        } else {
            // With no rating yet, a finished ride becomes rateable and the user's input creates a
            // new rating. A ride canceled by the client instead shows a zero price, which
            // overrides the price set earlier.
            if(status.equals(RideStatusRefs.FINISHED)) {
                ratingBar.setIsIndicator(false);
                Toast.makeText(this, getString(R.string.singles_race_historic_please_rate_race), Toast.LENGTH_SHORT).show();
                ratingBar.setOnRatingBarChangeListener((bar, rating, fromUser) -> saveRating(bar, rating, fromUser));
            } else if (status.equals(RideStatusRefs.CANCELED_BY_CLIENT)) {
                priceTv.setText(getString(R.string.singles_race_historic_zero_value));
                ratingBar.setIsIndicator(true);
            } else {
                ratingBar.setIsIndicator(true);
            }
        }

    }

    private void showRatingAcknowledgement(ParseObject storedRating, RatingBar ratingBar, float rating, boolean isUserInput) {
        ratingBar.setRating(rating);
        ratingBar.setIsIndicator(true);
        // The value is read back from the bar, so the stored value is the bar's stepped rating,
        // not necessarily the raw argument.
        storedRating.put(ParseKeys.RATING_VALUE, ratingBar.getRating());
        storedRating.saveInBackground();
        Toast.makeText(this, getString(R.string.singles_race_historic_acknowledgement_rate_race), Toast.LENGTH_SHORT).show();
    }

    private void saveRating(RatingBar ratingBar, float rating, boolean isUserInput) {
        ParseObject starRating = ParseObject.create(ParseKeys.RATING_CLASS);
        ratingBar.setRating(rating);
        // Only a positive rating is saved and locks the bar. At zero the bar stays editable and
        // nothing is stored.
        if(ratingBar.getRating() > 0.0f) {
            ratingBar.setIsIndicator(true);
            starRating.put(ParseKeys.RATING_VALUE, ratingBar.getRating());
            // Links the new rating to the ride, which is the field rateQuery matches when this
            // screen opens again.
            starRating.put(ParseKeys.RATING_RIDE, this.currentRide);
            starRating.saveInBackground();
        }
        Toast.makeText(this, getString(R.string.singles_race_historic_acknowledgement_rate_race), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // A ride loaded before the map gets its markers now.
        if (currentRide != null) {
            ParseObject rideStatus = currentRide.getParseObject(ParseKeys.RIDE_STATUS);
            drawRide(rideStatus != null ? rideStatus.getObjectId() : "");
        }

        // Customise the styling of the base map using a JSON object defined
        // in a raw resource file.
        boolean success = mMap.setMapStyle(
                MapStyleOptions.loadRawResourceStyle(
                        this, R.raw.style_maps));

        // A style that fails to parse is only logged, and the map keeps its default look.
        if (!success) {
            Log.e("MapsActivityRaw", "Style parsing failed.");
        }
    }
}
