/*
 * Drives ForgotPasswordPresenter against the running backend, with a RecordingView that writes
 * each view call as a string into the shared shown list for the assertions to search. Each test
 * picks a recovery path by setting the SMS flag in the app config before calling checkSmsState:
 * with SMS on, the first recorded call is requestSms, and with SMS off it is showWebView. The SMS
 * path checks a code through SmsPresenter and then hands the phone and code to the presenter. The
 * web path calls the same cloud functions the server page calls and passes the returned username
 * to presenter.login. Both paths end when startApp is recorded and the data manager holds the
 * client's id.
 */
package com.galnodor.ui.passwordrecovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galnodor.Await;
import com.galnodor.MobAppsApplication;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.models.Client;
import com.galnodor.ui.account.Accounts;
import com.galnodor.ui.account.sms.SmsPresenter;
import com.galnodor.ui.account.sms.SmsViewable;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.ParseCloud;
import com.parse.ParseUser;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The password recovery as ForgotPasswordActivity runs it (that screen waits for MainActivity to
 * be built; here a recording view stands where it would).
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordPresenterTest {

    private final MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
    /**
     * View callbacks may add to this list off the test thread while Await.until reads it, so a
     * copy-on-write list is used to let reads and writes overlap. JUnit makes a new instance for
     * each test, so the list always starts empty.
     */
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private ForgotPasswordPresenter presenter;

    @Before
    public void signedOut() {
        // Drops any session an earlier test left behind before the presenter is built.
        ParseUser.logOut();
        presenter = new ForgotPasswordPresenter(new RecordingView(), app.getConfig(),
            AppRoomDatabase.getInstance(app), app.getDataManager());
    }

    @Test
    public void anSmsCheckedPhoneGetsANewPasswordAndSignsInMismatchedPasswordsAreRefused() throws Exception {
        String phone = Accounts.newPhone();
        Client client = Accounts.newClient(phone, "oldpass1");
        // The account is created first and the session dropped afterwards, so recovery starts
        // signed out with an account whose old password is known.
        ParseUser.logOut();
        app.getConfig().setSmsEnabled(true);
        presenter.checkSmsState();
        // Index 0 is the first view call, because the list is empty at the start of each test.
        assertEquals("requestSms", shown.get(0));

        // the SMS screen: code sent, then typed in time
        boolean[] sent = new boolean[1];
        // A second view for the SMS step: startCounter marks that the code was sent, and dialog
        // results go into the same shown list.
        SmsPresenter sms = new SmsPresenter(new SmsViewable() {
            @Override
            public void startCounter(int code) {
                sent[0] = true;
            }

            @Override
            public void showDialog(String result, int message) {
                shown.add(result);
            }
        });
        sms.requestSms(phone, SmsPresenter.REQUEST_TYPE_FORGOT_PASSWORD, "hash12345ab");
        Await.until(() -> sent[0]);
        // The test cannot receive an SMS, so it reads the code the backend stored for this phone.
        int code = Accounts.latestCode(phone).getInt("codigo");
        // Passing the current time means the code is entered as soon as it arrives.
        sms.validCode(String.valueOf(code), Calendar.getInstance(), phone);
        Await.until(() -> shown.contains(SmsPresenter.RESULT_SUCCESS));

        presenter.smsValid(phone, code);
        // The two passwords differ, so the presenter reports a field error. RecordingView records
        // only the focus input, so the message code is not checked.
        presenter.setNewPassword("newpass1", "newpass2");
        assertTrue(shown.contains("showFieldError ERROR_PASSWORD_CONFIRM"));
        presenter.setNewPassword("newpass1", "newpass1");
        // Signing in happens asynchronously, so the test waits for startApp instead of asserting
        // it at once.
        Await.until(() -> shown.contains("startApp"));
        assertEquals(phone, ParseUser.getCurrentUser().getUsername());
        // Sign-in must leave both the Parse user (with the phone as its username) and the stored
        // client id in place.
        assertEquals(client.getObjectId(), app.getDataManager().getClientId());
    }

    @Test
    public void withoutSmsTheServersWebPageSetsTheNewPasswordAndItsCallIntoTheAppSignsIn() throws Exception {
        Client client = Accounts.newClient(Accounts.newPhone(), "oldpass1");
        ParseUser.logOut();
        // The web path resets by email, so the address is read from the client record.
        String email = client.getString(ParseKeys.EMAIL);
        app.getConfig().setSmsEnabled(false);
        presenter.checkSmsState();
        assertEquals("showWebView", shown.get(0));

        // the page at the address ForgotPasswordActivity.showWebView builds
        String base = app.getString(R.string.parse_server_url).replace("/parse/", "");
        String page;
        try (InputStream in = new URL(base + "/public/web/send_email_reset.html?&addr=" + base
            + "&appPackage=com.mobapps.client.carvip").openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The page has to call the app's JavaScript bridge with the username and password. That
        // call is what lets it sign in inside the app.
        assertTrue(page.contains("Android.loginInApp(username, password)"));

        // what the page asks the server, then hands to the app (WebAppInterface.loginInApp)
        ParseCloud.callFunction("sendEmailResetCode", params("email", email));
        int code = Accounts.latestCode(email).getInt("codigo");
        // The cloud function returns the account's username, which is then passed to the presenter
        // along with the new password.
        String username = ParseCloud.callFunction("resetPasswordByEmail", params("email", email, "code", code, "password", "newpass1"));
        presenter.login(username, "newpass1");
        Await.until(() -> shown.contains("startApp"));
        assertEquals(client.getObjectId(), app.getDataManager().getClientId());
    }

    /**
     * Turns alternating key and value arguments into a map, so params("email", e, "code", c) gives
     * {email=e, code=c}. A non-String key throws ClassCastException. An odd number of arguments
     * throws ArrayIndexOutOfBoundsException at pairs[i + 1].
     */
    private static Map<String, Object> params(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    /**
     * An inner class, so every callback writes into the enclosing test's shown list. The int
     * message codes are dropped, and only showFieldError keeps an argument (the focus input).
     */
    private class RecordingView implements ForgotPasswordViewable {
        @Override public void requestSms() { shown.add("requestSms"); }
        @Override public void showWebView() { shown.add("showWebView"); }
        @Override public void showPasswordContainer() { shown.add("showPasswordContainer"); }
        @Override public void showFieldError(String focusInput, int messageCode) { shown.add("showFieldError " + focusInput); }
        @Override public void showDialogAlert(int titleCode, int messageCode) { shown.add("showDialogAlert"); }
        @Override public void showErrorMessage(int messageCode) { shown.add("showErrorMessage"); }
        @Override public void showLoading() { shown.add("showLoading"); }
        @Override public void startApp() { shown.add("startApp"); }
        @Override public void setSecondPart() { shown.add("setSecondPart"); }
    }
}
