/*
 * Exercises the ride history list and a ride's details screen against a running Parse backend.
 * Each test signs up a new client, then writes its rows (vehicle, driver, rides, ratings) straight
 * through the REST API with the master key, so the screens only read data. The list is checked
 * page by page, including a refused page and the empty last page. The details screen is checked
 * for driver, price, status, map camera and a rating given only once. Helpers bind adapter rows
 * off-screen and send raw touch events to the rating bar.
 */
package com.galnodor.ui.historic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.models.Client;
import com.galnodor.models.Ride;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ridedetails.SingleRaceHistoric;
import com.galnodor.util.ParseKeys;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.mobapps.client.carvip.R;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The ride history and a ride's details, against the backend; each test makes its own client and rides. */
@RunWith(RobolectricTestRunner.class)
public class RideHistoryTest {
    /**
     * Base of the REST endpoint that create posts to.
     */
    private static final String PARSE = "http://127.0.0.1:1337/parse";
    /**
     * Origin and destination stored on every ride; the details test checks that the map centres on
     * their midpoint.
     */
    private static final LatLng ORIGIN = new LatLng(-23.55, -46.63);
    private static final LatLng DESTINATION = new LatLng(-23.59, -46.68);

    /**
     * Set by signIn; a later signIn replaces both, so rows made before stay with the earlier
     * client.
     */
    private ParseUser user;
    private Client client;

    /** Signs up a fresh user with a Cliente row and loads it, as the splash does. */
    private void signIn() throws Exception {
        client = HomeBackend.signedInClient();
        user = ParseUser.getCurrentUser();
    }

    /** A row made with the master key, as the backend's own writers make them; its objectId. */
    private static String create(String className, JSONObject row) throws Exception {
        // Posts the row as JSON to the class's endpoint and returns the objectId from the server's
        // reply. An error status makes getInputStream throw, so a refused write fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(PARSE + "/classes/" + className).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-Parse-Application-Id", "carvip-app");
        c.setRequestProperty("X-Parse-Master-Key", "carvip-master");
        c.setRequestProperty("Content-Type", "application/json");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(row.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("objectId");
        }
    }

    /**
     * The Parse REST form of a pointer, used wherever a row refers to another.
     */
    private static JSONObject pointer(String className, String objectId) throws Exception {
        return new JSONObject().put("__type", "Pointer").put("className", className).put("objectId", objectId);
    }

    /** A driver (Taxista) with his vehicle (Veiculo). */
    private static String driver() throws Exception {
        // The vehicle is made first so that the driver can point to it.
        String vehicle = create("Veiculo", new JSONObject()
                .put("modelo", "Honda CG 160").put("placa", "ABC1D23"));
        return create("Taxista", new JSONObject()
                .put("nome", "Carlos Souza").put("veiculo", pointer("Veiculo", vehicle)));
    }

    /** A ride of the signed-in client as the app requests it (preco, destinos), in the given status. */
    private String ride(String origin, String status, String driverId) throws Exception {
        // Belongs to the current client, so signIn must run first. Destinations are an array of
        // [latitude, longitude] pairs, and the price is a string; the status is a pointer to the
        // StatusCorrida row whose id is the given status.
        return create("Corrida", new JSONObject()
                .put(ParseKeys.RACE_CLIENT, pointer("Cliente", client.getObjectId()))
                .put(ParseKeys.RIDE_DRIVER, pointer("Taxista", driverId))
                .put(ParseKeys.RACE_ORIGIN_ADDRESS, origin)
                .put(ParseKeys.RIDE_ORIGIN, new JSONObject().put("__type", "GeoPoint")
                        .put("latitude", ORIGIN.latitude).put("longitude", ORIGIN.longitude))
                .put(ParseKeys.RACE_DESTINATION_NAME, "Av. Paulista, 1000")
                .put(ParseKeys.RACE_DESTINATIONS, new JSONArray().put(new JSONArray().put(DESTINATION.latitude).put(DESTINATION.longitude)))
                .put(ParseKeys.RACE_PRICE, "23.5")
                .put(ParseKeys.RIDE_STATUS, pointer("StatusCorrida", status)));
    }

    /** Whether the ride has that many ratings of at least the given stars. */
    private static boolean rated(String rideId, int count, float atLeast) {
        try {
            // Counts this ride's Avaliacao rows with a value of at least atLeast and compares the
            // result with count; for example, rated(id, 1, 0) holds only with exactly one rating
            // of any value. Exceptions are wrapped so it can run inside an Await lambda.
            return count == HomeBackend.countWhere("Avaliacao", new JSONObject().put(ParseKeys.RATING_RIDE, pointer("Corrida", rideId))
                    .put(ParseKeys.RATING_VALUE, new JSONObject().put("$gte", atLeast)).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text of a view in an adapter row; a loading row has none. */
    private static String rowText(RecyclerView list, int position, int viewId) {
        // Makes and binds a fresh holder for the position, so rows outside the laid-out area can
        // be read as well.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        TextView text = holder.itemView.findViewById(viewId);
        // Null when the row's layout lacks the view, as the loading row's layout does.
        return text == null ? null : text.getText().toString();
    }

    /** A finger put down and lifted on the view, at that fraction of its width and half its height. */
    public static void tap(View view, float fractionOfWidth) {
        long now = SystemClock.uptimeMillis();
        // Coordinates are relative to the view: a fraction of 0.75 taps three quarters of the way
        // across; the up event is stamped 50 ms after the down.
        float x = view.getWidth() * fractionOfWidth, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void theHistoryListsEveryRideNewestFirstPageAfterPage() throws Exception {
        signIn();
        String driverId = driver();
        String[] statuses = {RideStatusRefs.CANCELED_BY_CLIENT, RideStatusRefs.CANCELED_BY_DRIVER, RideStatusRefs.FINISHED};
        // Rides 0 to 20 cycle through the statuses, so ride i is finished exactly when i % 3 == 2.
        for (int i = 0; i < 21; i++) ride("Rua " + i, statuses[i % 3], driverId);

        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rideRecyclerView);
        // The first load stops at 20 rows out of 21 rides, so a page holds 20 rides.
        Await.until(() -> list.getAdapter().getItemCount() == 20);
        // a page the server refuses leaves the list without its loading row; signed in again, the page loads
        assertEquals(200, HomeBackend.logoutOnServer(user.getSessionToken()));
        // Reaching the last row asks for the next page: its loading row brings the count to 21,
        // and the refusal removes it again, back to 20.
        list.scrollToPosition(19);
        Await.until(() -> list.getAdapter().getItemCount() == 21);
        Await.until(() -> list.getAdapter().getItemCount() == 20);
        // Child 0 of the status flipper is still shown: a failed later page does not switch to the
        // error view, unlike the failed first load in aServerErrorSaysSo.
        assertEquals(0, ((ViewFlipper) history.findViewById(R.id.viewStatus)).getDisplayedChild());
        // Signs in again with the same account, so the next page request is accepted.
        ParseUser.logIn(user.getUsername(), "secret");
        list.scrollBy(0, -50); // the user moves the list at its end again
        list.scrollBy(0, 50);
        // the second page (one ride), then the loading row of the next page request
        Await.until(() -> {
            // Keeps scrolling to the end while polling, since the rows grow as pages arrive and
            // the new end must be reached again.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == 22;
        });
        // that page is empty: it ends the list, its loading row goes away and no other page is requested
        Await.until(() -> list.getAdapter().getItemCount() == 21);
        // For one second, the end is moved again and again and the main looper is run, giving any
        // extra page request time to show up as a change in count.
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            // the user moves the list at its end
            list.scrollBy(0, -50);
            list.scrollBy(0, 50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Still 21: 20 rows from the first page and one from the second, with no loading row left.
        assertEquals(21, list.getAdapter().getItemCount());
        // The finished status text embeds the price, formatted as currency in the default locale.
        String ended = history.getString(R.string.races_historic_ended, NumberFormat.getCurrencyInstance().format(23.5));
        String canceled = history.getString(R.string.races_historic_canceled);
        // Newest first, so row r shows ride 20 - r: row 0 shows ride 20, finished since 20 % 3 ==
        // 2, and row 20 shows ride 0, canceled by the client.
        for (int row = 0; row < 21; row++) {
            int ride = 20 - row;
            assertEquals("Rua " + ride, rowText(list, row, R.id.origin));
            assertEquals(ride % 3 == 2 ? ended : canceled, rowText(list, row, R.id.status));
        }

        // the Up arrow leads to the home screen, the screen's parent
        shadowOf(history).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyHistorySaysSoThoughOtherClientsHaveRides() throws Exception {
        signIn();
        ride("Rua Augusta, 500", RideStatusRefs.FINISHED, driver());
        // This second signIn makes a new client, so the ride made just before belongs to another
        // one and this history must be empty.
        signIn();
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        View noRides = history.findViewById(R.id.noRaceAlert);
        // Polls until the empty notice is on screen; the error and loading views must then be
        // hidden.
        Await.until(noRides::isShown);
        assertFalse(history.findViewById(R.id.connectionErrorAnimation).isShown());
        assertFalse(history.findViewById(R.id.containerLoadingRaces).isShown());
    }

    @Test
    public void aServerErrorSaysSo() throws Exception {
        signIn();
        // the session ends on the server, so the rides query is refused
        assertEquals(200, HomeBackend.logoutOnServer(user.getSessionToken()));

        // Built after the server-side logout, so the very first rides query fails.
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        View error = history.findViewById(R.id.connectionErrorAnimation);
        Await.until(error::isShown);
        assertFalse(history.findViewById(R.id.noRaceAlert).isShown());
        // The failed first load switches the status flipper to child 1.
        assertEquals(1, ((ViewFlipper) history.findViewById(R.id.viewStatus)).getDisplayedChild());
        ParseUser.logOut();
    }

    @Test
    public void aTappedRideShowsItsDetails() throws Exception {
        signIn();
        ride("Rua Augusta, 500", RideStatusRefs.FINISHED, driver());
        RideHistoryActivity history = Robolectric.buildActivity(RideHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.rideRecyclerView);
        // Waits until the first row has a holder, that is, the ride is loaded and laid out.
        Await.until(() -> list.findViewHolderForAdapterPosition(0) != null);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The row tap starts the details screen, and that intent is reused to build it.
        Intent details = shadowOf(history).getNextStartedActivity();

        SingleRaceHistoric screen = Robolectric.buildActivity(SingleRaceHistoric.class, details).setup().get();
        TextView name = screen.findViewById(R.id.textNameDriver);
        // Driver details load in the background; an empty name means they have not arrived yet.
        Await.until(() -> name.getText().length() > 0);
        assertEquals("Carlos Souza", name.getText().toString());
        assertEquals("Honda CG 160", ((TextView) screen.findViewById(R.id.textMoto)).getText().toString());
        assertEquals("ABC1D23", ((TextView) screen.findViewById(R.id.textPlaca)).getText().toString());
        assertEquals(NumberFormat.getCurrencyInstance().format(23.5), ((TextView) screen.findViewById(R.id.textPrice)).getText().toString());
        assertEquals(screen.getString(R.string.singles_race_historic_finished), ((TextView) screen.findViewById(R.id.statusRace)).getText().toString());
        // the map fits origin and destination: the camera is on the point between them
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.raceMap)).getMapAsync(m -> map[0] = m);
        // Midpoint of the two stored points: latitude (-23.55 + -23.59) / 2 = -23.57 and longitude
        // (-46.63 + -46.68) / 2 = -46.655, both to within 1e-9.
        Await.until(() -> map[0] != null && Math.abs(map[0].getCameraPosition().target.latitude - (ORIGIN.latitude + DESTINATION.latitude) / 2) < 1e-9
                && Math.abs(map[0].getCameraPosition().target.longitude - (ORIGIN.longitude + DESTINATION.longitude) / 2) < 1e-9);
    }

    /** The details of a pinned ride. */
    private static SingleRaceHistoric details(String rideId) throws Exception {
        // Fetches the ride and pins it to the local datastore before the screen opens with its id.
        ParseQuery.getQuery(Ride.class).get(rideId).pin();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SingleRaceHistoric.class).putExtra(ParseKeys.RIDE_ID_EXTRA, rideId);
        return Robolectric.buildActivity(SingleRaceHistoric.class, intent).setup().get();
    }

    @Test
    public void aFinishedRideIsRatedOnceAndThenShowsItsStars() throws Exception {
        signIn();
        String rideId = ride("Rua Augusta, 500", RideStatusRefs.FINISHED, driver());

        SingleRaceHistoric screen = details(rideId);
        RatingBar stars = screen.findViewById(R.id.ratingRace);
        // Waits until the bar accepts input.
        Await.until(() -> !stars.isIndicator());
        // A tap at 0.75 of the width sets a non-zero rating, and the bar then turns into an
        // indicator that takes no further input.
        tap(stars, 0.75f);
        float given = stars.getRating();
        assertTrue(given > 0);
        assertTrue(stars.isIndicator());
        // A second tap, far to the left, must leave the given rating unchanged.
        tap(stars, 0.1f);
        assertEquals(given, stars.getRating(), 0f);
        Await.until(() -> rated(rideId, 1, 0));

        // A new details screen for the same ride shows the saved stars as a read-only indicator,
        // and no second rating row is added.
        SingleRaceHistoric again = details(rideId);
        RatingBar shown = again.findViewById(R.id.ratingRace);
        Await.until(() -> shown.getRating() == given);
        assertTrue(shown.isIndicator());
        assertTrue(rated(rideId, 1, 0));
    }

    @Test
    public void aStoredZeroRatingTakesTheStarsGiven() throws Exception {
        signIn();
        String rideId = ride("Rua Augusta, 500", RideStatusRefs.FINISHED, driver());
        // A rating row with value 0 already exists for the ride before the screen opens.
        create("Avaliacao", new JSONObject().put(ParseKeys.RATING_RIDE, pointer("Corrida", rideId)).put(ParseKeys.RATING_VALUE, 0));
        RatingBar stars = details(rideId).findViewById(R.id.ratingRace);
        // Despite the stored row, the bar still accepts input.
        Await.until(() -> !stars.isIndicator());
        tap(stars, 0.75f);
        // Passes once exactly one rating row of the ride holds at least the stars just given.
        Await.until(() -> rated(rideId, 1, stars.getRating()));
    }
}
