/*
 * Drives LoginActivity end to end against the Parse backend. A phone number moves the flipper
 * either to the password step (registered phone) or to the sign-up step (new phone). The sign-up
 * form loads states and then cities from the server, and sending it passes through the SMS screen
 * before the account is created. Each test signs out, opens a fresh activity with open(), fills
 * fields with type(), presses buttons with click(), and waits on server work with Await.until. The
 * remaining helpers read the flipper step, adapter sizes, field text and layout errors from the
 * current activity.
 */
package com.galnodor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import com.galnodor.Await;
import com.galnodor.core.AppCore;
import com.galnodor.models.Client;
import com.galnodor.ui.account.sms.SmsActivity;
import com.galnodor.util.ParseKeys;
import com.google.android.material.textfield.TextInputLayout;
import com.mobapps.client.carvip.R;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.facebook.ParseFacebookUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Reassigned by every open(), so the helpers always act on the most recently opened screen.
     */
    private LoginActivity activity;

    @Before
    public void signedOut() {
        // Starts each test with no current Parse user, since newClient leaves one signed in.
        ParseUser.logOut();
    }

    @Test
    public void aNewPhoneSignsUpInACityOfItsStateAfterTheSmsCheckAndATakenEmailIsShown() throws Exception {
        // Creating this other client signs it in, so it is logged out before the screen opens. Its
        // e-mail is kept to trigger the duplicate-email error.
        String takenEmail = Accounts.newClient(Accounts.newPhone(), "secret1").getString(ParseKeys.EMAIL);
        ParseUser.logOut();
        String phone = Accounts.newPhone();
        open();
        type(R.id.loginPhoneInput, phone);
        click(R.id.loginPhoneButton);
        // Child 2 of the flipper is the sign-up step. Waiting for the state list too makes sure
        // the state field has choices before typing into it.
        Await.until(() -> step() == 2 && adapterSize(R.id.signUpStateInput) > 0);

        type(R.id.signUpStateInput, "São Paulo");
        Await.until(() -> adapterSize(R.id.signUpCityInput) > 0);
        AutoCompleteTextView cities = activity.findViewById(R.id.signUpCityInput);
        // The city list follows the typed state and is sorted by name, with exactly three active
        // cities for that state in the backend data.
        assertEquals("active cities by name", "Campinas, Santos, São Paulo",
            cities.getAdapter().getItem(0) + ", " + cities.getAdapter().getItem(1) + ", " + cities.getAdapter().getItem(2));
        assertEquals(3, adapterSize(R.id.signUpCityInput));
        type(R.id.signUpCityInput, "Campinas");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.signUpClientForm).getVisibility());
        assertEquals(phone, text(R.id.signUpPhoneInput));
        type(R.id.signUpNameInput, "Ana Lima");
        type(R.id.signUpEmailInput, takenEmail);
        type(R.id.signUpPasswordInput, "secret1");

        // This first attempt passes the SMS check, but the server refuses the taken e-mail, which
        // shows on the e-mail field instead of finishing the screen.
        signUpAfterSmsCheck(phone);
        Await.until(() -> error(R.id.signUpEmailLayout) != null);
        assertEquals(activity.getString(R.string.sign_up_existing_email), error(R.id.signUpEmailLayout));

        type(R.id.signUpEmailInput, "ana" + phone + "@example.com");
        signUpAfterSmsCheck(phone);
        Await.until(activity::isFinishing);
        // Only the FLAG_ACTIVITY_CLEAR_TASK bit is compared, so other flags may be set on the next
        // started intent as well.
        assertEquals("the app starts again as the new user", Intent.FLAG_ACTIVITY_CLEAR_TASK,
            shadowOf(activity).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);

        Client client = ParseQuery.getQuery(Client.class).include("user").whereEqualTo(ParseKeys.PHONE, phone).getFirst();
        assertEquals("Ana Lima", client.getString(ParseKeys.NAME));
        assertEquals("ana" + phone + "@example.com", client.getString(ParseKeys.EMAIL));
        // The chosen city is saved as the client's plant pointer, checked through its object id.
        assertEquals("cidadeCampinas", client.getParseObject(ParseKeys.CLIENT_PLANT).getObjectId());
        assertEquals(phone, client.getParseUser("user").getUsername());
        // After sign-up, AppCore holds the client row just created.
        assertEquals(client.getObjectId(), AppCore.INSTANCE.getInstance().getObjectId());
    }

    @Test
    public void aRegisteredPhoneSignsInWithItsPasswordAndANewOneGoesToTheSignUp() throws Exception {
        String phone = Accounts.newPhone();
        Client client = Accounts.newClient(phone, "secret1");
        ParseUser.logOut();
        open();
        type(R.id.loginPhoneInput, phone);
        click(R.id.loginPhoneButton);
        // Child 1 is the password step, reached because this phone already has an account.
        Await.until(() -> step() == 1);

        type(R.id.loginPasswordInput, "wrong1");
        click(R.id.loginPasswordButton);
        // A wrong password only shows a toast and leaves the screen open for another try.
        Await.until(() -> activity.getString(R.string.fragment_sign_in_invalid_password).equals(ShadowToast.getTextOfLatestToast()));
        type(R.id.loginPasswordInput, "secret1");
        click(R.id.loginPasswordButton);
        Await.until(activity::isFinishing);
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());
        assertEquals(client.getObjectId(), AppCore.INSTANCE.getInstance().getObjectId());

        ParseUser.logOut();
        String newPhone = Accounts.newPhone();
        open();
        type(R.id.loginPhoneInput, newPhone);
        click(R.id.loginPhoneButton);
        Await.until(() -> step() == 2);
        // A phone with no account goes to sign-up with the number already filled in.
        assertEquals(newPhone, text(R.id.signUpPhoneInput));
    }

    @Test
    public void facebookAnsweringCancelledIsToldAndAFacebookUserWithAClientGoesOn() throws ParseException {
        open();
        click(R.id.loginFacebookButton);
        Await.until(() -> activity.getString(R.string.fragment_sign_in_error_facebook_login).equals(ShadowToast.getTextOfLatestToast()));
        // Before any outcome is set, the Facebook login fails; the screen shows the error toast
        // and hides its loading view.
        assertEquals(View.GONE, activity.findViewById(R.id.loginLoading).getVisibility());

        Client client = Accounts.newClient(Accounts.newPhone(), "secret1");
        // The next Facebook login now returns the current user, who already has a client row, so
        // the screen finishes with that client loaded.
        ParseFacebookUtils.setOutcome(ParseUser.getCurrentUser(), null);
        click(R.id.loginFacebookButton);
        Await.until(activity::isFinishing);
        assertEquals(client.getObjectId(), AppCore.INSTANCE.getInstance().getObjectId());
    }

    /** Sends the form; the SMS screen (SmsActivityTest) confirms the phone. */
    private void signUpAfterSmsCheck(String phone) {
        click(R.id.signUpButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles the main looper so the start of the SMS activity is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(SmsActivity.class.getName(), sms.getComponent().getClassName());
        assertEquals("register", sms.getStringExtra(SmsActivity.TYPE_ARG));
        // Hands back the result the SMS screen gives on success, with the phone it was given and a
        // fixed code, so sign-up continues as if the code had been confirmed.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK,
            new Intent().putExtra(SmsActivity.PHONE_ARG, sms.getStringExtra(SmsActivity.PHONE_ARG)).putExtra("CODE_KEY", 1234));
    }

    private void open() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private int step() {
        return ((ViewFlipper) activity.findViewById(R.id.loginFlipper)).getDisplayedChild();
    }

    private int adapterSize(int id) {
        AutoCompleteTextView view = activity.findViewById(id);
        // An adapter that is not set yet counts as empty, so polling before the server answers
        // does not throw.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount();
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private void click(int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        // performClick returns true only when a click listener ran, so this fails on a view with
        // nothing attached.
        assertTrue(view.performClick());
    }
}
