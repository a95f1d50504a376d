/*
 * Runs the ride-in-progress screen on top of RideInProgressActivity's map and presenter. onCreate
 * picks the ride id, shows a first status, registers for the local status broadcasts and loads the
 * Ride in the background. onRideLoaded then either ends the screen for a finished or canceled ride
 * or loads the driver through the "getDriver" Cloud Code call. onDriverLoaded fills the driver
 * card, places the markers, asks for a route and, when real time is on, starts the live
 * connections. Later status changes arrive through statusReceiver. The static instance and
 * isActive let other code see whether the screen is open.
 */
package com.galnodor.ui.ride.rideinprogress;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.galnodor.data.ConfigManager;
import com.galnodor.data.PreferenceManager;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.models.Ride;
import com.galnodor.services.ServiceListenerChat;
import com.galnodor.services.realtime.RealTimeService;
import com.galnodor.ui.chat.ChatActivity;
import com.galnodor.ui.ride.cancel.CancelRideActivity;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.SupportMapFragment;
import com.mobapps.client.carvip.R;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.HashMap;

/**
 * The screen of a ride in progress: the ride (extra "idCorrida", else the stored ride) on the map
 * with its driver, vehicle and route, the driver's live position, the status the pushes bring,
 * and the ways to chat, cancel and, once finished, rate.
 */
public class TrafficCorrida extends RideInProgressActivity {

    /** True while the screen is open. */
    public static boolean isActive = false;
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so a
     * newer screen's instance survives an older screen's destroy.
     */
    public static TrafficCorrida instance;

    private PreferenceManager session;
    private String rideId;
    /** The ride's driver as getDriver gives him, once loaded. */
    private ParseObject driver;

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it hears
     * only in-process local broadcasts while the screen exists.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onStatusBroadcast(intent.getAction());
        }
    };

    /**
     * Opens the screen without the ride id extra, so onCreate falls back to the stored ride.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, TrafficCorrida.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentLayout(R.layout.traffic_corrida_activity);
        instance = this;
        isActive = true;

        session = getMobAppsApplication().getDataManager();
        // Confirm names the ride; Splash, Main and the pushes open the stored one.
        rideId = getIntent().hasExtra(ParseKeys.RIDE_OBJECT_ID)
                ? getIntent().getStringExtra(ParseKeys.RIDE_OBJECT_ID) : session.getRaceId();
        // Both values come from storage and config rather than the loaded ride, so they are known
        // before the ride arrives.
        service = session.getCurrentRideService();
        category = getMobAppsApplication().getConfig().getServiceMode();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.trafficMapFragment);
        // This activity is the OnMapReadyCallback. The map may become ready before or after the
        // driver loads, which is why onDriverLoaded checks map for null.
        mapFragment.getMapAsync(this);
        initViews();
        findViewById(R.id.btChat).setOnClickListener(v -> openChat());
        findViewById(R.id.btCancelRide).setOnClickListener(v -> openCancel());
        // The driver-arrived extra overrides the stored status for the first display; the loaded
        // ride's status replaces it in onRideLoaded.
        showStatus(getIntent().getBooleanExtra(ParseKeys.EXTRA_DRIVER_ARRIVED, false)
                ? RideStatusRefs.DRIVER_ARRIVED : session.getRaceStatus());

        // Four actions, each handled by onStatusBroadcast.
        IntentFilter filter = new IntentFilter(ParseKeys.ACTION_DRIVER_ON_SITE);
        filter.addAction(ParseKeys.ACTION_PASSENGER_EMBARKED);
        filter.addAction(ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER);
        filter.addAction(ParseKeys.ACTION_RIDE_FINISHED);
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        // The ride loads in the background and onRideLoaded receives it; nothing else in onCreate
        // waits for it.
        ParseQuery.getQuery(Ride.class).getInBackground(rideId, this::onRideLoaded);
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first so that no broadcast reaches a finishing screen; the chat
        // listener and the real-time subscription stop along with the screen.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        ServiceListenerChat.stop();
        presenter.disconnectRealTimeService();
        if (instance == this) {
            isActive = false;
            instance = null;
        }
        super.onDestroy();
    }

    private void onRideLoaded(Ride ride, ParseException e) {
        // An error or a finishing screen ends the chain here, so neither the driver nor the route
        // is loaded.
        if (e != null || isFinishing()) {
            return;
        }
        corrida = ride;
        // An already set userPosition is kept; otherwise the ride's origin becomes the passenger's
        // position, which requestRoute aims at before boarding.
        if (userPosition == null) {
            userPosition = ride.getOrigin();
        }
        // The id of the ride's status pointer is preferred; without a pointer the stored status is
        // used.
        String status = ride.getStatus() != null ? ride.getStatus().getObjectId() : session.getRaceStatus();
        // A ride that ended while the app was away ends here too.
        if (status.equals(RideStatusRefs.FINISHED)) {
            onRideFinished();
            return;
        }
        if (status.equals(RideStatusRefs.CANCELED_BY_DRIVER) || status.equals(RideStatusRefs.CANCELED_BY_CLIENT)) {
            onRideCanceled();
            return;
        }
        // Storing the status matters because isGoingToPassenger reads it back from the session to
        // choose the route target.
        session.setRaceStatus(status);
        showStatus(status);

        // A ride with no driver yet stops after its status, with no driver card, markers or route.
        ParseObject driverPointer = ride.getParseObject(ParseKeys.RIDE_DRIVER);
        if (driverPointer != null) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("driverID", driverPointer.getObjectId());
            // getDriver receives the driver's object id as driverID, and onDriverLoaded receives
            // the resulting object.
            ParseCloud.<ParseObject>callFunctionInBackground("getDriver", params, this::onDriverLoaded);
        }
    }

    private void onDriverLoaded(ParseObject driver, ParseException e) {
        if (e != null || isFinishing()) {
            return;
        }
        this.driver = driver;
        // AppNotificationManager reads the driver back by the ride's id.
        session.cacheDriver(driver, rideId);

        ((TextView) findViewById(R.id.driverName)).setText(driver.getString(ParseKeys.DRIVER_NAME));
        ((TextView) findViewById(R.id.vehiclePlate)).setText(driver.getString(ParseKeys.DRIVER_PLATE));
        ParseObject vehicle = driver.getParseObject("veiculo");
        // vehicleColor is an inherited field that is null when the driver has no veiculo or the
        // vehicle has no cor.
        vehicleColor = vehicle != null ? vehicle.getString("cor") : null;
        ((TextView) findViewById(R.id.vehicleModel)).setText(vehicleColor != null
                ? getString(R.string.traffic_vehicle_model_color, driver.getString(ParseKeys.DRIVER_MOTO), vehicleColor)
                : driver.getString(ParseKeys.DRIVER_MOTO));
        // Without a photo file Glide loads the photo_perfil drawable; circleCrop rounds either
        // image.
        ParseFile photo = driver.getParseFile(ParseKeys.PHOTO);
        Glide.with(this).load(photo != null ? photo.getUrl() : Integer.valueOf(R.drawable.photo_perfil))
                .circleCrop().placeholder(R.drawable.photo_perfil)
                .into((ImageView) findViewById(R.id.driverPhoto));

        // The driver's last known position places his marker and starts the route.
        ParseGeoPoint position = driver.getParseGeoPoint(ParseKeys.LOCATION);
        // Without a stored location, this step places no marker and requests no route.
        if (position != null) {
            // oldDriverPosition is kept as the fallback onStatusBroadcast uses when no newer
            // position has arrived.
            oldDriverPosition = position;
            // When the map isn't ready yet the markers aren't placed here, but the route is
            // requested either way.
            if (map != null) {
                setupIconsMap(position);
            }
            requestRoute(position);
        }

        ConfigManager config = getMobAppsApplication().getConfig();
        // realTimeActive gates the real-time service, the chat listener and the location
        // subscription together.
        if (config.realTimeActive) {
            RealTimeService.init(this);
            ServiceListenerChat.start(this);
            // Subscribes for this ride's id at the configured realTimeUrl; onDestroy disconnects
            // it.
            presenter.subscribeLocationConsumer(rideId, config.realTimeUrl);
        }
    }

    /** Asks for the route from the position to the passenger, or to the destination once on board. */
    private void requestRoute(ParseGeoPoint from) {
        // Before boarding (ACCEPTED or DRIVER_ARRIVED) the target is the passenger's position,
        // otherwise the ride's destination. A null target, such as a missing destination, requests
        // nothing.
        ParseGeoPoint target = isGoingToPassenger() ? userPosition : corrida != null ? corrida.getDestination() : null;
        if (target != null) {
            presenter.requestPolyLine(from.getLatitude(), from.getLongitude(), target.getLatitude(), target.getLongitude());
        }
    }

    private boolean isGoingToPassenger() {
        String status = session.getRaceStatus();
        // Reads the stored status, so it follows whatever onRideLoaded saved; IN_PROGRESS and
        // every other status route to the destination.
        return status.equalsIgnoreCase(RideStatusRefs.ACCEPTED)
                || status.equalsIgnoreCase(RideStatusRefs.DRIVER_ARRIVED);
    }

    /**
     * Only two statuses have their own text; every other status, such as ACCEPTED, shows the
     * driver-coming text.
     */
    private void showStatus(String status) {
        int text;
        if (status.equals(RideStatusRefs.DRIVER_ARRIVED)) {
            text = R.string.traffic_status_driver_on_site;
        } else if (status.equals(RideStatusRefs.IN_PROGRESS)) {
            text = R.string.traffic_status_passenger_embarked;
        } else {
            text = R.string.traffic_status_driver_coming;
        }
        ((TextView) findViewById(R.id.rideStatus)).setText(text);
    }

    /**
     * Only the embarked action redraws the map and the route. The on-site action changes just the
     * text, and the other two leave the screen.
     */
    private void onStatusBroadcast(String action) {
        if (ParseKeys.ACTION_DRIVER_ON_SITE.equals(action)) {
            showStatus(RideStatusRefs.DRIVER_ARRIVED);
        } else if (ParseKeys.ACTION_PASSENGER_EMBARKED.equals(action)) {
            showStatus(RideStatusRefs.IN_PROGRESS);
            // The passenger's pin goes and the route now leads to the destination, from the
            // driver's latest position.
            ParseGeoPoint latest = nextDriverPosition != null ? nextDriverPosition : oldDriverPosition;
            // With no driver position known yet, nothing is redrawn.
            if (latest != null) {
                setupIconsMap(latest);
                requestRoute(latest);
            }
        } else if (ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER.equals(action)) {
            // The toast is shown before onRideCanceled finishes the screen and stays visible after
            // it.
            Toast.makeText(this, R.string.traffic_ride_canceled_by_driver, Toast.LENGTH_LONG).show();
            onRideCanceled();
        } else if (ParseKeys.ACTION_RIDE_FINISHED.equals(action)) {
            onRideFinished();
        }
    }

    /** The ride is over: the passenger rates it. */
    private void onRideFinished() {
        // The ride id goes to the rating screen as idCorrida, the extra RatingActivity reads.
        session.setMeetingRequest(false);
        Intent intent = new Intent(this, RatingActivity.class);
        intent.putExtra("idCorrida", rideId);
        // CLEAR_TOP removes the screens above an existing RatingActivity in the task instead of
        // stacking another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /** The ride is over without a trip: the app starts again from its launcher, at home. */
    private void onRideCanceled() {
        // Unlike onRideFinished, this path resets the stored ride and clears its service before
        // leaving.
        session.resetRide();
        session.setCurrentRideService(null);
        // A null launch intent only skips the restart; the screen finishes anyway.
        Intent home = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (home != null) {
            home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(home);
        }
        finish();
    }

    private void openChat() {
        Intent intent = new Intent(this, ChatActivity.class);
        // Before the driver loads, the chat opens without the phone, name and photo extras.
        if (driver != null) {
            intent.putExtra("telTaxista", driver.getString(ParseKeys.PHONE));
            intent.putExtra("nome", driver.getString(ParseKeys.DRIVER_NAME));
            ParseFile photo = driver.getParseFile(ParseKeys.PHOTO);
            // urlPhoto is null when the driver has no photo file.
            intent.putExtra("urlPhoto", photo != null ? photo.getUrl() : null);
        }
        startActivity(intent);
    }

    private void openCancel() {
        Intent intent = new Intent(this, CancelRideActivity.class);
        // CancelRideActivity receives the id under the key rideId, a different key from the
        // idCorrida the rating screen reads.
        intent.putExtra("rideId", rideId);
        startActivity(intent);
    }
}
