package com.galnodor.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theSentCodeIsAcceptedAWrongOneAndAnExpiredOneAreNot() throws Exception {
        Accounts.signApp(context);
        String phone = Accounts.newPhone();
        SmsActivity activity = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, phone, "register")).setup().get();
        confirmDialog();
        Await.until(() -> Accounts.latestCode(phone) != null && !activity.getString(R.string.sms_activity_counter_message, "02:00")
            .equals(((TextView) activity.findViewById(R.id.counter)).getText().toString()));
        JSONObject sent = Accounts.latestCode(phone);
        int code = sent.getInt("codigo");
        assertEquals("register", sent.getString("acao"));

        typeCode(activity, code == 9999 ? 1000 : code + 1);
        assertEquals("-", ((TextInputLayout) activity.findViewById(R.id.layoutInput1)).getError().toString());
        assertFalse(activity.isFinishing());

        typeCode(activity, code);
        Await.until(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(phone, shadowOf(activity).getResultIntent().getStringExtra(SmsActivity.PHONE_ARG));
        assertEquals(code, shadowOf(activity).getResultIntent().getIntExtra("CODE_KEY", 0));
        assertTrue("confirmed on the server", Accounts.latestCode(phone).getBoolean("confirmado"));

        // the same screen brought back four minutes after the code was sent
        String late = Accounts.newPhone();
        Bundle saved = new Bundle();
        saved.putInt("CODE_KEY", 4321);
        saved.putString(SmsActivity.PHONE_ARG, late);
        Calendar sentAt = Calendar.getInstance();
        sentAt.add(Calendar.MINUTE, -4);
        saved.putSerializable(SmsActivity.TIME_KEY, sentAt);
        SmsActivity expired = Robolectric.buildActivity(SmsActivity.class, SmsActivity.Companion.getIntent(context, late, "register")).setup(saved).get();
        typeCode(expired, 4321);
        assertEquals(context.getString(R.string.sms_activity_code_expiration_dialog_message), dialogMessage());
        assertFalse(expired.isFinishing());
    }

    private static void confirmDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private static void typeCode(SmsActivity activity, int code) {
        String digits = String.valueOf(code);
        int[] inputs = {R.id.input1, R.id.input2, R.id.input3, R.id.input4};
        for (int i = 0; i < 4; i++) {
            ((EditText) activity.findViewById(inputs[i])).setText(digits.substring(i, i + 1));
        }
    }
}
