/*
 * Robolectric tests of the ride cancel screen against the backend that RideFixture fills. The
 * fixture creates a ride, and the screen is started with that ride's id under the "rideId" extra.
 * Each click on the send button is checked through the latest toast, the next started activity and
 * the ride read back with ParseQuery. The second test starts the screen with no extra, so the
 * cancel has no ride to act on.
 */
package com.galnodor.ui.ride.cancel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.galnodor.Await;
import com.galnodor.data.RideStatusRefs;
import com.galnodor.models.Ride;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.RideFixture;
import com.mobapps.client.carvip.R;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CancelRideActivityTest {

    @Test
    public void aRideIsCanceledWithItsReasonAndNotWithoutOne() throws Exception {
        RideFixture fixture = new RideFixture();
        CancelRideActivity screen = Robolectric.buildActivity(CancelRideActivity.class,
                new Intent().putExtra("rideId", fixture.ride.getObjectId())).setup().get();

        // No reason is checked yet, so the screen refuses with a toast and goes no further.
        screen.findViewById(R.id.btnSendJustification).performClick();
        assertEquals("Escolha um motivo", ShadowToast.getTextOfLatestToast());

        ((RadioButton) screen.findViewById(R.id.other_reason)).setChecked(true);
        ((EditText) screen.findViewById(R.id.editJustification)).setText("Peguei um ônibus");
        screen.findViewById(R.id.btnSendJustification).performClick();
        // The test relies on the screen finishing only after the cancel was saved, so the ride is
        // not queried before the write.
        Await.until(screen::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // Fetched again from the backend, so the asserts see what the screen saved rather than the
        // fixture's own object.
        Ride ride = ParseQuery.getQuery(Ride.class).get(fixture.ride.getObjectId());
        assertEquals(RideStatusRefs.CANCELED_BY_CLIENT, ride.getStatus().getObjectId());
        assertEquals("Peguei um ônibus", ride.getString("justificativa_cancelamento"));
    }

    @Test
    public void withoutARideTheScreenSaysItCouldNotCancel() {
        CancelRideActivity screen = Robolectric.buildActivity(CancelRideActivity.class).setup().get();
        ((RadioButton) screen.findViewById(R.id.reason_changed_plans)).setChecked(true);
        screen.findViewById(R.id.btnSendJustification).performClick();
        // The error toast only appears after the failed call, hence the wait; the loading
        // container must be hidden again once it does.
        Await.until(() -> screen.getString(R.string.activity_cancel_ride_network_error_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.containerLoadingCancelRace).getVisibility());
    }
}
