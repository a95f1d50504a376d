/*
 * Feeds push payloads straight into AppMessagingService and checks what each one produces:
 * notifications, local broadcasts, the screens those notifications open, and stored values. push
 * builds a RemoteMessage from key/value string pairs, then drains the main looper so anything the
 * service posted there has run before the assertions. listen records the action of every matching
 * local broadcast in one shared list, which all tests append to. The ride test relies on
 * RideFixture's session and on TrafficCorrida being on screen.
 */
package com.galnodor.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.Await;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.ui.notification.NotificationActivity;
import com.galnodor.ui.ride.RideFixture;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.galnodor.util.ParseKeys;
import com.google.firebase.messaging.RemoteMessage;
import com.mobapps.client.carvip.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppMessagingServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Built through Robolectric's service lifecycle, so onMessageReceived runs on a service that
     * has been through onCreate.
     */
    private final AppMessagingService service = Robolectric.buildService(AppMessagingService.class).create().get();
    private final List<String> broadcasts = new ArrayList<>();

    private void push(String... keysAndValues) {
        Bundle data = new Bundle();
        // Arguments alternate key and value. An odd count throws when the missing last value is
        // read.
        for (int i = 0; i < keysAndValues.length; i += 2) data.putString(keysAndValues[i], keysAndValues[i + 1]);
        service.onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Notification notification(int id) {
        // Reads a posted notification back by id from the shadow NotificationManager. Ride status
        // pushes use id 244 and message pushes use id 320 here.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    private void listen(String action) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    @Test
    public void rideStatusPushesNotifyAndUpdateTheRideScreen() throws Exception {
        RideFixture fixture = new RideFixture();
        String rideId = fixture.ride.getObjectId();
        // the request still waits for a driver, with the app on screen
        fixture.session.setMeetingRequest(false);
        fixture.session.setSearchingRace(true);
        fixture.session.setRaceStatus(RideStatusRefs.SEARCHING);
        // isForeground is a static field, so it stays set for later tests in the same process.
        MobAppsApplication.isForeground = true;
        listen("racingAccepted");

        push("status", RideStatusRefs.ACCEPTED, "corridaId", rideId);
        assertEquals(List.of("racingAccepted"), broadcasts);
        assertEquals("Um motorista aceitou sua corrida", shadowOf(notification(244)).getContentText());
        assertEquals(TrafficCorrida.class.getName(),
                shadowOf(notification(244).contentIntent).getSavedIntent().getComponent().getClassName());
        // The accepted push also moves the session from searching to a meeting request.
        assertTrue(fixture.session.isMeetingRequest());
        assertFalse(fixture.session.isSearchingRace());

        ActivityController<TrafficCorrida> screen = Robolectric.buildActivity(TrafficCorrida.class).setup();
        // Waits until the screen has put the ride's driver into the session, since the in-progress
        // notification text names the driver and the car.
        Await.until(() -> fixture.session.getDriver(rideId) != null);
        push("status", RideStatusRefs.IN_PROGRESS, "corridaId", rideId);
        // The in-progress push updates the open screen's status label and rewrites notification
        // 244 in place, because it reuses the id.
        assertEquals("Em andamento", ((TextView) screen.get().findViewById(R.id.rideStatus)).getText().toString());
        assertEquals("Em corrida com o motorista João da Silva: Toyota Corolla, placa CVP1A23",
                shadowOf(notification(244)).getContentText());
        // Takes the screen through the rest of its lifecycle so it does not outlive the test.
        screen.pause().stop().destroy();
    }

    @Test
    public void aMessagePushOpensItsScreenAndAnUpdatePushReachesTheHomeScreen() {
        push("title", "Promoção", "alert", "Corridas com 10% de desconto hoje");
        // The notification's saved content intent is used as-is to start NotificationActivity,
        // which proves the intent carries the alert text.
        Intent open = shadowOf(notification(320).contentIntent).getSavedIntent();
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class, open).setup().get();
        assertEquals("Corridas com 10% de desconto hoje", ((TextView) screen.findViewById(R.id.textAlert)).getText().toString());

        listen(ParseKeys.ACTION_CHECK_UPDATE);
        // A payload with versionCode and intensity is an update notice. It broadcasts
        // ACTION_CHECK_UPDATE and stores both values, as strings, in the data manager.
        push("versionCode", "400", "intensity", "reminder");
        assertEquals(List.of(ParseKeys.ACTION_CHECK_UPDATE), broadcasts);
        MobAppsApplication application = (MobAppsApplication) app;
        assertEquals("400", application.getDataManager().getForceUpdateVersionCode());
        assertEquals("reminder", application.getDataManager().getUpdateMode());
    }
}
