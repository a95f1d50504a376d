/*
 * Tests the home screen against the backend from a fixed device location. It covers the street and
 * nearby drivers on the map, the delayed promotion dialog and rotating ads, and the destination
 * search leading to the confirm screen. It also covers the checks before a ride request, the
 * drawer's guest and client menus, and the update prompt. Time on the main looper is advanced by
 * hand with idleFor, while Await polls in real time for the results of background work. Reflection
 * reaches the map's markers list and the config's cpfRequired flag, which one test sets and always
 * restores.
 */
package com.galnodor.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.MobAppsApplication;
import com.galnodor.models.Client;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.wallet.WalletActivity;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.navigation.NavigationView;
import com.mobapps.client.carvip.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The point every test stands at unless it moves elsewhere; the search assert expects this
     * latitude.
     */
    private static final double MASP_LAT = -23.561414, MASP_LNG = -46.655881;

    private static MobAppsApplication app() {
        return (MobAppsApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * Builds and starts the home screen, then waits until a street is shown under the pin, so
     * later steps start from a located home.
     */
    private static MainActivity openHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView street = main.findViewById(R.id.textCurrentLocation);
        Await.until(() -> street.getText().length() > 0);
        return main;
    }

    /** The markers on the home map (the map stand-in keeps them in memory). */
    private static List<?> markers(MainActivity main) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> map[0] = m);
        Await.until(() -> map[0] != null);
        Field markers = GoogleMap.class.getDeclaredField("markers");
        markers.setAccessible(true);
        return (List<?>) markers.get(map[0]);
    }

    /**
     * The most recent alert dialog, but only while it is on screen; a dismissed one counts as
     * none.
     */
    private static AlertDialog shownDialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * Advances the main looper's clock by the given seconds, running the tasks that fall due in
     * that span.
     */
    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void showsThePinStreetNearbyDriversAdAndPromotion() throws Exception {
        HomeBackend.signedInClient();
        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        Await.until(() -> "Avenida Paulista".equals(((TextView) main.findViewById(R.id.textCurrentLocation)).getText().toString()));
        // Two or more markers on the map; the reflective read is wrapped so it fits the lambda.
        Await.until(() -> {
            try {
                return markers(main).size() >= 2;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        idleFor(6); // the promotions and the ads are asked for 5 s after the map and the street
        // The dialog shown then is the promotion offer, checked by its title and accepted.
        Await.until(() -> shownDialog() != null);
        assertEquals(main.getString(R.string.main_promotions_available_title), shadowOf(shownDialog()).getTitle().toString());
        shownDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitAd(main);

        // the ads go on after the screen was left and came back
        home.pause();
        main.findViewById(R.id.adsMap).setVisibility(View.GONE);
        home.resume();
        awaitAd(main);
    }

    private static void awaitAd(MainActivity main) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000; // the ads rotate every 10 s
        // Each round advances the looper by one simulated second and sleeps 200 ms of real time,
        // so background loads can finish between ticks.
        while (main.findViewById(R.id.adsMap).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            idleFor(1);
            Thread.sleep(200);
        }
        assertEquals(View.VISIBLE, main.findViewById(R.id.adsMap).getVisibility());
    }

    @Test
    public void aChosenDestinationOpensTheConfirmScreenWithItAndThePromotion() throws Exception {
        HomeBackend.signedInClient();
        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        MainActivity main = openHome();
        idleFor(6);
        Await.until(() -> shownDialog() != null); // the promotion, sent on to the confirm screen

        main.findViewById(R.id.cardDestino).performClick();
        // The destination card starts the search screen for a result; the test waits until that
        // request is recorded.
        Await.until(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent search = shadowOf(main).getNextStartedActivityForResult().intent;
        // The search gets request code 1 and the current latitude in its extras.
        assertEquals(1, search.getIntExtra("requestCode", 0));
        assertEquals(MASP_LAT, search.getDoubleExtra("lat", 0), 1e-6);

        Bundle place = new Bundle();
        place.putParcelable(ParseKeys.KEY_LOCATION, new LatLng(-23.587416, -46.657634));
        place.putString(ParseKeys.KEY_PLACE_NAME, "Parque Ibirapuera");
        place.putString(ParseKeys.KEY_ADDRESS, "Avenida Pedro Álvares Cabral, s/n");
        // Answers the search as a choice would: OK, with a bundle under KEY_RESULT holding the
        // point, the place name and the address.
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra(ParseKeys.KEY_RESULT, place));
        Intent confirm = shadowOf(main).getNextStartedActivity();
        assertEquals(ConfirmarActivity.class.getName(), confirm.getComponent().getClassName());
        // The confirm intent carries the chosen point, name and address, the expected time "1" and
        // the id of the promotion offered earlier.
        assertEquals(-23.587416, ((LatLng) confirm.getParcelableExtra("destinoLatLng")).latitude, 1e-6);
        assertEquals("Parque Ibirapuera", confirm.getStringExtra("destinoText"));
        assertEquals("Avenida Pedro Álvares Cabral, s/n", confirm.getStringExtra(ParseKeys.DESTINATION_NAME));
        assertEquals("1", confirm.getStringExtra("expectedTime"));
        assertEquals("promoBemVindo", confirm.getStringExtra(ParseKeys.PROMOTION_ID));
    }

    @Test
    public void aRequestNeedsAUserADriverAndTheCpf() throws Exception {
        ParseUser.logOut();
        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        MainActivity guest = openHome();
        // A guest tapping the destination card gets a toast and the login screen instead of the
        // search.
        guest.findViewById(R.id.cardDestino).performClick();
        assertEquals(guest.getString(R.string.main_login_required), ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        Client client = HomeBackend.signedInClient();
        HomeBackend.standAt(-10.0, -40.0); // no driver works there
        MainActivity far = openHome();
        // The tap is repeated until the no-driver dialog appears, since the lookup of nearby
        // drivers finishes in the background.
        Await.until(() -> {
            far.findViewById(R.id.cardDestino).performClick();
            return HomeBackend.dialogShows(far.getString(R.string.main_no_driver_available_title));
        });

        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        // Turns the config's private cpfRequired flag on by reflection; the finally block turns it
        // off again, so later tests keep the default.
        Field cpfRequired = app().getConfig().getClass().getDeclaredField("cpfRequired");
        cpfRequired.setAccessible(true);
        cpfRequired.set(app().getConfig(), true);
        try {
            // Clears earlier dialogs, so shownDialog cannot return the no-driver one.
            ShadowAlertDialog.reset();
            MainActivity home = openHome();
            home.findViewById(R.id.cardDestino).performClick();
            AlertDialog cpfDialog = shownDialog();
            assertEquals(home.getString(R.string.main_inform_cpf), shadowOf(cpfDialog).getTitle().toString());
            EditText cpf = (EditText) shadowOf(cpfDialog).getView();
            // Typed with its dots and dash; the saved value keeps only the digits, so
            // "529.982.247-25" becomes "52998224725".
            cpf.setText("529.982.247-25");
            cpfDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Await.until(() -> app().getDataManager().hasCpf());
            assertEquals("52998224725", ParseQuery.getQuery(ParseKeys.CLIENT_CLASS).get(client.getObjectId()).getString(ParseKeys.CPF));

            // With both location providers off and the change broadcast, the GPS-disabled card
            // must show once the looper has run.
            LocationManager location = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
            shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
            shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
            home.sendBroadcast(new Intent("android.location.PROVIDERS_CHANGED"));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, home.findViewById(R.id.gpsDisabledCardView).getVisibility());
        } finally {
            cpfRequired.set(app().getConfig(), false);
        }
    }

    @Test
    public void theDrawerHasTheGuestOrTheClientMenuAndOpensItsScreens() throws Exception {
        ParseUser.logOut();
        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        MainActivity guest = openHome();
        NavigationView nav = guest.findViewById(R.id.nav_view);
        assertNotNull(nav.getMenu().findItem(R.id.action_login));
        // Selecting the login item from the guest menu opens the login screen.
        guest.onNavigationItemSelected(nav.getMenu().findItem(R.id.action_login));
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        HomeBackend.signedInClient();
        // The client row is fetched and pinned locally before the home screen opens.
        ParseObject.createWithoutData(ParseKeys.CLIENT_CLASS, app().getDataManager().getClientId()).fetch().pin();
        MainActivity home = openHome();
        NavigationView menu = home.findViewById(R.id.nav_view);
        TextView name = menu.getHeaderView(0).findViewById(R.id.nameUser);
        Await.until(() -> "Maria Teste".contentEquals(name.getText()));
        // A signed-in client has no login item but does have a visible phone item.
        assertNull(menu.getMenu().findItem(R.id.action_login));
        assertTrue(menu.getMenu().findItem(R.id.action_phone).isVisible());
        home.onNavigationItemSelected(menu.getMenu().findItem(R.id.action_wallet));
        assertEquals(WalletActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.onNavigationItemSelected(menu.getMenu().findItem(R.id.action_history));
        assertEquals("com.galnodor.ui.historic.RideHistoryActivity", shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // Logout clears the current user and opens the login screen.
        home.onNavigationItemSelected(menu.getMenu().findItem(R.id.action_logout));
        assertNull(ParseUser.getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anOlderVersionIsAskedToUpdateAsThePushSaid() {
        ParseUser.logOut();
        HomeBackend.standAt(MASP_LAT, MASP_LNG);
        // A required version code of 999 with the mode off shows no update dialog.
        app().getDataManager().setForceUpdateVersionCode("999");
        app().getDataManager().setUpdateMode("off");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shownDialog());

        app().getDataManager().setUpdateMode("reminder");
        // In reminder mode, the dialog keeps a visible negative button.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog reminder = shownDialog();
        assertEquals(View.VISIBLE, reminder.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        reminder.dismiss();

        app().getDataManager().setUpdateMode("force");
        // In force mode, the dialog has no negative button and cannot be cancelled.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog forced = shownDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.main_update_title), shadowOf(forced).getTitle().toString());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());

        // With a required code of 1, setup resets the stored mode to off.
        app().getDataManager().setForceUpdateVersionCode("1");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("off", app().getDataManager().getUpdateMode());
    }
}
