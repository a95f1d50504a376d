/*
 * Robolectric tests of where the splash screen goes next. nextScreen waits until an activity is
 * started and takes it; dialogTitled waits for a shown alert dialog and checks its title against a
 * string resource. The first test walks the data manager's flags: no user and a signed-in user
 * lead to MainActivity, a pending search leads to ConfirmarActivity with resumeSearch, and a
 * meeting request leads to TrafficCorrida. The second test uses HomeBackend's master-key calls to
 * make the user unreadable, then readable again, then to end its session, checking the retry
 * dialog and the route to login.
 */
package com.galnodor.ui.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.galnodor.Await;
import com.galnodor.HomeBackend;
import com.galnodor.MobAppsApplication;
import com.galnodor.models.Client;
import com.galnodor.ui.account.LoginActivity;
import com.galnodor.ui.main.MainActivity;
import com.galnodor.ui.ride.ConfirmarActivity;
import com.galnodor.ui.ride.rideinprogress.TrafficCorrida;
import com.mobapps.client.carvip.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static Intent nextScreen(SplashActivity splash) {
        // peek leaves the intent queued, so the get that follows returns and removes that same
        // intent.
        Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    private static AlertDialog dialogTitled(int title) {
        // The wait goes past both a missing dialog and one that exists but is not shown yet.
        Await.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(title), shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void opensHomeOrTheScreenOfThePendingRide() throws Exception {
        ParseUser.logOut();
        assertEquals(MainActivity.class.getName(), nextScreen(Robolectric.setupActivity(SplashActivity.class)).getComponent().getClassName());

        Client client = HomeBackend.signedInClient();
        MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
        // An empty client id makes the splash fill it in; the check after the next screen shows
        // that this happened before it moved on.
        app.getDataManager().setClientId("");
        assertEquals(MainActivity.class.getName(), nextScreen(Robolectric.setupActivity(SplashActivity.class)).getComponent().getClassName());
        assertEquals(client.getObjectId(), app.getDataManager().getClientId()); // synced before it moved on

        app.getDataManager().setSearchingRace(true);
        Intent confirm = nextScreen(Robolectric.setupActivity(SplashActivity.class));
        assertEquals(ConfirmarActivity.class.getName(), confirm.getComponent().getClassName());
        assertTrue(confirm.getBooleanExtra("resumeSearch", false));

        app.getDataManager().setSearchingRace(false);
        app.getDataManager().setMeetingRequest(true);
        assertEquals(TrafficCorrida.class.getName(), nextScreen(Robolectric.setupActivity(SplashActivity.class)).getComponent().getClassName());
    }

    @Test
    public void aRejectedSessionLeadsToLoginAndAServerErrorOffersARetry() throws Exception {
        HomeBackend.signedInClient();
        ParseUser user = ParseUser.getCurrentUser();
        // the user can't be read: the server answers "not found", which is no session problem
        assertEquals(200, HomeBackend.master("PUT", "users/" + user.getObjectId(), "{\"ACL\":{}}"));
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        AlertDialog retry = dialogTitled(R.string.activity_splash_io_exception_title);
        assertNull(shadowOf(splash).peekNextStartedActivity());

        assertEquals(200, HomeBackend.master("PUT", "users/" + user.getObjectId(), "{\"ACL\":{\"*\":{\"read\":true}}}"));
        // Read access for everyone is restored before the retry, so the retry goes on to
        // MainActivity.
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(splash).getComponent().getClassName());

        // the session ends on the server, as when the user logs out elsewhere
        assertEquals(200, HomeBackend.logoutOnServer(user.getSessionToken()));
        // Clears the earlier retry dialog, so dialogTitled waits for the new one and does not
        // return the old one.
        ShadowAlertDialog.reset();
        splash = Robolectric.setupActivity(SplashActivity.class);
        dialogTitled(R.string.activity_main_session_invalid_dialog_title).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        // Confirming the invalid-session dialog also logs the user out locally, not only opening
        // login.
        assertNull(ParseUser.getCurrentUser());
    }
}
