/*
 * Robolectric tests of the rating screen, started with a ride id under the "idCorrida" extra. The
 * first test builds a ride with RideFixture and marks the session's current service as a
 * motorcycle, so the motorcycle and helmet bars are rated too. It then confirms the block-list
 * question and reads back the saved rating row, found by its ride pointer, and the client's
 * black-list object. The second test signs in a client with HomeBackend and passes an id that
 * names no ride, expecting the load error toast.
 */
package com.galnodor.ui.ride.rating;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.data.VehicleInfo;
import com.galnodor.ui.ride.RideFixture;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RatingActivityTest {

    @Test
    public void theRatingIsSavedOnTheRideAndTheDriverBlockedWhenAsked() throws Exception {
        RideFixture fixture = new RideFixture();
        // a motorcycle ride: the screen also rates the motorcycle and the helmet
        VehicleInfo motorcycle = new VehicleInfo();
        motorcycle.setVehicleType("Moto");
        // Set before the activity is built, so the screen sees a motorcycle ride from its first
        // setup.
        fixture.session.setCurrentRideService(motorcycle);
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class,
                new Intent().putExtra("idCorrida", fixture.ride.getObjectId())).setup().get();
        TextView total = screen.findViewById(R.id.rideTotal);
        // The total is filled in only once the ride has loaded; until then the view is empty, so
        // the wait is on its length.
        Await.until(() -> total.getText().length() > 0);
        // The currency format may separate "R$" from the amount with a no-break space; replacing
        // it with a plain space keeps the comparison independent of that.
        assertEquals("Total: R$ 23,50", total.getText().toString().replace('\u00a0', ' '));

        ((RatingBar) screen.findViewById(R.id.ratingDriver)).setRating(5);
        ((RatingBar) screen.findViewById(R.id.ratingMotorcycle)).setRating(4);
        ((RatingBar) screen.findViewById(R.id.ratingHelmet)).setRating(3);
        ((EditText) screen.findViewById(R.id.editComments)).setText("Muito educado");
        screen.findViewById(R.id.btSendRating).performClick();
        // a top rating asks whether the driver goes on the block list
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Answering yes is what adds the driver to the block list; the screen finishes only after
        // that, so the rating and the list are queried after the wait.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Await.until(screen::isFinishing);

        // found as the ride details find it
        ParseObject rating = ParseQuery.getQuery(ParseKeys.RATING_CLASS)
                .whereEqualTo(ParseKeys.RATING_RIDE, fixture.ride).getFirst();
        assertEquals(5, rating.getNumber(ParseKeys.RATING_VALUE).intValue());
        assertEquals(4, rating.getNumber(ParseKeys.RATING_MOTORCYCLE_KEY).intValue());
        assertEquals(3, rating.getNumber(ParseKeys.RATING_HELMET_KEY).intValue());
        assertEquals("Muito educado", rating.getString(ParseKeys.COMMENTS_KEY));
        // The black-list object is fetched by the client's own object id, so there is one per
        // client, and its "blackList" array holds driver ids.
        ParseObject blackList = ParseQuery.getQuery(ParseKeys.BLACK_LIST_CLASS).get(fixture.client.getObjectId());
        assertTrue(blackList.getList("blackList").contains(RideFixture.DRIVER_ID));
    }

    @Test
    public void aRideThatCannotBeLoadedIsTold() throws Exception {
        HomeBackend.signedInClient();
        RatingActivity screen = Robolectric.buildActivity(RatingActivity.class,
                new Intent().putExtra("idCorrida", "semCorrida")).setup().get();
        // No ride has the id "semCorrida", so loading fails and the toast is the only sign of it.
        Await.until(() -> screen.getString(R.string.rating_load_error).equals(ShadowToast.getTextOfLatestToast()));
    }
}
