/*
 * Robolectric tests of the ride-in-progress screen TrafficCorrida, opened before each test on a
 * ride that RideFixture has accepted. Setup waits until the screen has drawn a route and bound the
 * realtime listener for the ride's key, so each test starts with both in place. Driver positions
 * are sent through fixture.publish. Status pushes are simulated by storing the status in the
 * session and then sending the matching local broadcast. Tests check the marker, route, estimate
 * text and the next screen, and the controller is torn down afterwards unless the screen already
 * destroyed itself.
 */
package com.galnodor.ui.ride.rideinprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.Await;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.services.realtime.RealTimeService;
import com.galnodor.ui.ride.RideFixture;
import com.galnodor.ui.ride.rating.RatingActivity;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;
import com.parse.ParseGeoPoint;

import java.time.Duration;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TrafficCorridaTest {
    private RideFixture fixture;
    private ActivityController<TrafficCorrida> controller;
    private TrafficCorrida screen;

    @Before
    public void openTheAcceptedRide() throws Exception {
        fixture = new RideFixture();
        controller = Robolectric.buildActivity(TrafficCorrida.class,
                new Intent().putExtra("idCorrida", fixture.ride.getObjectId())).setup();
        screen = controller.get();
        // the driver and the route to the passenger came, and the driver's positions are listened to
        Await.until(() -> screen.polyLineList != null
                && RealTimeService.Companion.getInstance().checkBindKey(fixture.ride.getObjectId() + "carvip"));
    }

    @After
    public void close() {
        // A screen that finished and was destroyed during the test is not driven through pause,
        // stop and destroy a second time.
        if (!screen.isDestroyed()) controller.pause().stop().destroy();
    }

    private static void assertNear(LatLng expected, LatLng actual) {
        // A tolerance of 1e-5 degrees is about 1.1 m of latitude, so small rounding in route
        // points still passes.
        assertEquals(expected.latitude, actual.latitude, 1e-5);
        assertEquals(expected.longitude, actual.longitude, 1e-5);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void anAcceptedRideShowsItsDriverVehicleAndRoute() {
        assertEquals("João da Silva", text(R.id.driverName));
        assertEquals("Toyota Corolla · Prata", text(R.id.vehicleModel));
        assertEquals("CVP1A23", text(R.id.vehiclePlate));
        assertEquals("Motorista a caminho", text(R.id.rideStatus));
        // the route from the driver (Luz) to the passenger (MASP), with its time and distance
        LatLng driver = new LatLng(-23.537, -46.641);
        // The route starts at the driver's position and ends at the passenger's pickup point,
        // RideFixture.ORIGIN.
        assertNear(driver, screen.polyLineList.get(0));
        assertNear(new LatLng(RideFixture.ORIGIN.getLatitude(), RideFixture.ORIGIN.getLongitude()),
                screen.polyLineList.get(screen.polyLineList.size() - 1));
        // The estimate text has the form "<minutes> mins | <distance> km".
        assertEquals("7 mins | 3.1 km", text(R.id.timeEstimated));
        assertNear(driver, screen.mMoto.getPosition());
        // the pushes find the driver by the ride
        assertEquals("Toyota Corolla", fixture.session.getDriver(fixture.ride.getObjectId()).getModelo());
    }

    @Test
    public void driverPositionsMoveTheMarkerAndUpdateTheTimeToArrive() throws Exception {
        // The point at half the list's index is taken as the driver's new position, roughly midway
        // along the route.
        LatLng halfway = screen.polyLineList.get(screen.polyLineList.size() / 2);
        fixture.publish(String.format(Locale.US, "{\"type\":\"location\",\"lat\":%.6f,\"lng\":%.6f,\"rotation\":90.0}",
                halfway.latitude, halfway.longitude));

        // nextDriverPosition being set shows the position was received; the marker only reaches it
        // after the main looper has run one more second of queued work.
        Await.until(() -> screen.nextDriverPosition != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ParseGeoPoint marker = new ParseGeoPoint(screen.mMoto.getPosition().latitude, screen.mMoto.getPosition().longitude);
        // Checked within 50 m rather than exactly, since the marker's position is read after the
        // looper moved it.
        assertTrue(marker.distanceInKilometersTo(new ParseGeoPoint(halfway.latitude, halfway.longitude)) < 0.05);
        assertEquals(90f, screen.mMoto.getRotation(), 0f);
        // about half of the 7 minutes and 3.1 km to the passenger are left
        assertEquals("4 mins | 2 km", text(R.id.timeEstimated));
    }

    private void statusPush(String status, String action) {
        // as AppNotificationManager does with a ride's status push
        fixture.session.setRaceStatus(status);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRideStatusesUpdateTheScreenAndAFinishedRideIsRated() throws Exception {
        statusPush(RideStatusRefs.DRIVER_ARRIVED, ParseKeys.ACTION_DRIVER_ON_SITE);
        assertEquals("Motorista no local", text(R.id.rideStatus));
        LatLng onSite = new LatLng(-23.56152, -46.65601);
        // A position sent while the driver is on site becomes the start of the route drawn after
        // embarking.
        fixture.publish(String.format(Locale.US, "{\"type\":\"location\",\"lat\":%.6f,\"lng\":%.6f,\"rotation\":0.0}", onSite.latitude, onSite.longitude));
        Await.until(() -> screen.nextDriverPosition != null);

        statusPush(RideStatusRefs.IN_PROGRESS, ParseKeys.ACTION_PASSENGER_EMBARKED);
        assertEquals("Em andamento", text(R.id.rideStatus));
        // the marker stays at the driver's latest position, and the route now leads from there to the destination
        assertNear(onSite, screen.mMoto.getPosition());
        // The route to the destination comes only after the status change, so the test waits until
        // its last point matches DESTINATION's latitude.
        Await.until(() -> Math.abs(screen.polyLineList.get(screen.polyLineList.size() - 1).latitude - RideFixture.DESTINATION.getLatitude()) < 1e-5);
        assertNear(onSite, screen.polyLineList.get(0));

        statusPush(RideStatusRefs.FINISHED, ParseKeys.ACTION_RIDE_FINISHED);
        // A finished ride opens the rating screen with the same ride id under "idCorrida", and
        // clears the session's meeting-request flag.
        Intent rating = shadowOf(screen).getNextStartedActivity();
        assertEquals(RatingActivity.class.getName(), rating.getComponent().getClassName());
        assertEquals(fixture.ride.getObjectId(), rating.getStringExtra("idCorrida"));
        assertTrue(screen.isFinishing());
        assertFalse(fixture.session.isMeetingRequest());
    }

    @Test
    public void aRideCanceledByTheDriverEndsAtHome() {
        // A cancel by the driver starts the splash screen, finishes this one and resets the
        // session.
        statusPush(RideStatusRefs.CANCELED_BY_DRIVER, ParseKeys.ACTION_RIDE_CANCELED_BY_DRIVER);

        Intent home = shadowOf(screen).getNextStartedActivity();
        assertNotNull(home);
        assertEquals("com.galnodor.ui.splash.SplashActivity", home.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(fixture.session.isMeetingRequest());
        // After the cancel the race id is the empty string, not null.
        assertEquals("", fixture.session.getRaceId());
    }
}
