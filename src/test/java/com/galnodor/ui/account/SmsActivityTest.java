/*
 * Exercises SmsActivity's code check against the live server, reading the code the server actually
 * sent through Accounts.latestCode. A single test walks through the screen's cases. The number
 * dialog rejects a short number. A wrong code is refused with a "-" error on the first input. The
 * right code finishes with RESULT_OK and marks the row confirmed on the server. Restored screens
 * then cover a missing send time, a held code the server never issued, and a send time four
 * minutes old. typeCode fills one digit per input, and dialogs are read through Robolectric's
 * shadows.
 */
package com.galnodor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.galnodor.Await;
import com.galnodor.ui.account.sms.SmsActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.mobapps.client.carvip.R;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSentCodeIsAcceptedAWrongOneAndAnExpiredOneAreNot() throws Exception {
        Accounts.signApp(context);
        String phone = Accounts.newPhone();
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, phone, "register")).setup().get();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText number = confirm.findViewById(R.id.txtPhoneInput);
        // Four digits is too short for a mobile number, so the dialog shows the invalid-number
        // error; the same dialog is then used again with the full phone.
        number.setText("1198");
        confirmDialog();
        assertEquals(context.getString(R.string.sms_activity_dialog_confirm_number_phone_invalid),
            ((TextInputLayout) confirm.findViewById(R.id.txtPhone)).getError().toString());
        number.setText(phone);
        confirmDialog();
        // Waits for the server's code row to exist and for the counter to have moved off its
        // starting "02:00", so the send has finished and the timer is running.
        Await.until(() -> Accounts.latestCode(phone) != null && !activity.getString(R.string.sms_activity_counter_message, "02:00")
            .equals(((TextView) activity.findViewById(R.id.counter)).getText().toString()));
        JSONObject sent = Accounts.latestCode(phone);
        int code = sent.getInt("codigo");
        assertEquals("register", sent.getString("acao"));

        // A four-digit code different from the real one: 9999 goes to 1000 so the wrong code never
        // grows to five digits, which typeCode could not enter.
        typeCode(activity, code == 9999 ? 1000 : code + 1);
        awaitRefused(activity);

        typeCode(activity, code);
        Await.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, shadowOf(activity).getResultIntent().getStringExtra(SmsActivity.PHONE_ARG));
        // CODE_KEY carries the confirmed code back to the caller; it is the same extra
        // LoginActivityTest feeds in.
        assertEquals(code, shadowOf(activity).getResultIntent().getIntExtra("CODE_KEY", 0));
        assertTrue("confirmed on the server", Accounts.latestCode(phone).getBoolean("confirmado"));

        // the screen brought back before its counter started: the code typed goes to the server
        Bundle before = new Bundle();
        before.putString(SmsActivity.PHONE_ARG, phone);
        before.putSerializable(SmsActivity.TIME_KEY, null);
        SmsActivity restored = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, phone, "register")).setup(before).get();
        typeCode(restored, code);
        // Finishing shows the restored screen accepted the code with no held code and no send time
        // of its own.
        Await.until(restored::isFinishing);

        // a code the screen holds but the server never sent is refused, and one counter runs
        Bundle held = new Bundle();
        // The held code is the wrong one and the send time is now, so the refusal comes from the
        // server and not from expiry.
        held.putInt("CODE_KEY", code == 9999 ? 1000 : code + 1);
        held.putString(SmsActivity.PHONE_ARG, phone);
        held.putSerializable(SmsActivity.TIME_KEY, Calendar.getInstance());
        SmsActivity holding = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, phone, "register")).setup(held).get();
        typeCode(holding, code == 9999 ? 1000 : code + 1);
        awaitRefused(holding);
        // The counter is restarted from 0 and three minutes of looper time are idled to run it
        // out. Exactly one time-over dialog may be showing, so the restart did not leave a second
        // timer.
        holding.startCounter(0);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        String timeOver = context.getString(R.string.sms_activity_dialog_counter_finish_time_message);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && timeOver.equals(message(d))).count());

        // the same screen brought back four minutes after the code was sent
        String late = Accounts.newPhone();
        Bundle saved = new Bundle();
        saved.putInt("CODE_KEY", 4321);
        saved.putString(SmsActivity.PHONE_ARG, late);
        Calendar sentAt = Calendar.getInstance();
        // Four minutes back is longer than the "02:00" the counter starts from, so the screen
        // treats the code as expired even though it matches the held one.
        sentAt.add(Calendar.MINUTE, -4);
        saved.putSerializable(SmsActivity.TIME_KEY, sentAt);
        SmsActivity expired = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, late, "register")).setup(saved).get();
        typeCode(expired, 4321);
        // Read right after typing, with no wait, so the expiry dialog appears as soon as the last
        // digit is entered.
        assertEquals(context.getString(R.string.sms_activity_code_expiration_dialog_message), dialogMessage());
        assertFalse(expired.isFinishing());
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        return message(ShadowDialog.getLatestDialog());
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void awaitRefused(SmsActivity activity) {
        // Polls until the server's answer sets an error on the first input's layout.
        Await.until(() -> ((TextInputLayout) activity.findViewById(R.id.layoutInput1)).getError() != null);
        assertEquals("-", ((TextInputLayout) activity.findViewById(R.id.layoutInput1)).getError().toString());
        assertFalse(activity.isFinishing());
    }

    private static void typeCode(SmsActivity activity, int code) {
        // Expects a four-digit code: a shorter number makes substring throw, and a longer one has
        // its extra digits ignored.
        String digits = String.valueOf(code);
        int[] inputs = {R.id.input1, R.id.input2, R.id.input3, R.id.input4};
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(inputs[i])).setText(digits.substring(i, i + 1));
        }
    }
}
