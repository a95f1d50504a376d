/*
 * Drives the profile screen of a freshly created, signed-in client from end to end under
 * Robolectric. Each field is edited through the screen's own edit, input and confirm views, and
 * the SMS and photo screens are answered with fake results. The client is then read back from the
 * server to check every saved value. A local broadcast receiver counts the change notices the
 * screen sends, and the test ends by logging out through the overflow menu.
 */
package com.galnodor.ui.account.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galnodor.Await;
import com.galnodor.models.Client;
import com.galnodor.ui.account.Accounts;
import com.galnodor.ui.account.photo.PhotoActivity;
import com.galnodor.ui.account.sms.SmsActivity;
import com.galnodor.util.ParseKeys;
import com.mobapps.client.carvip.R;
import com.parse.ParseException;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    /**
     * Set once the screen is built; the edit and text helpers read their views from it, so they
     * must not run before that.
     */
    private ProfileActivity activity;

    @Test
    public void theProfileShowsTheClientSavesEachEditedFieldAndLogsOut() throws Exception {
        String phone = Accounts.newPhone();
        Client client = Accounts.newClient(phone, "secret1");
        activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The name loads in the background from the backend, so the test polls until it appears
        // before reading the other fields.
        Await.until(() -> "Maria".equals(text(R.id.userName)));
        assertEquals(phone, text(R.id.phoneText));
        assertEquals("maria" + phone, text(R.id.emailText));
        int[] updates = {0}; // the home screen's side menu hears of each saved change
        // Registered after the first load, so only the edits below are counted; the one-element
        // array lets the anonymous receiver change the count.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(ParseKeys.ACTION_USER_UPDATED));

        String email = "nova" + phone + "@example.com";
        edit(R.id.emailIconEdit, R.id.txtInputEmail, email, R.id.emailIconConfirm);
        // Only the part before the @ is shown: the address typed above reads back as "nova" plus
        // the phone, without "@example.com".
        Await.until(() -> ("nova" + phone).equals(text(R.id.emailText)));

        edit(R.id.genderIconEdit, R.id.txtInputGenders, "Feminino", R.id.genderIconConfirm);
        Await.until(() -> "Feminino".equals(text(R.id.genderText)));
        assertEquals("a given gender stays", View.GONE, activity.findViewById(R.id.genderIconEdit).getVisibility());

        edit(R.id.phoneVisibleIconEdit, R.id.txtInputPhoneVisible,
            activity.getString(R.string.activity_profile_phone_visibility_on), R.id.phoneVisibleIconConfirm);
        Await.until(() -> activity.getString(R.string.activity_profile_phone_visibility_on).equals(text(R.id.phoneVisibilityText)));

        String newPhone = Accounts.newPhone();
        edit(R.id.phoneIconEdit, R.id.txtInputPhone, newPhone, R.id.phoneIconConfirm);
        // A phone edit is not saved at once: the screen opens the SMS screen, and only its OK
        // result carrying the new number updates the field.
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("profile", sms.getStringExtra(SmsActivity.TYPE_ARG));
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, new Intent().putExtra(SmsActivity.PHONE_ARG, newPhone));
        Await.until(() -> newPhone.equals(text(R.id.phoneText)));

        activity.findViewById(R.id.takePhotoIcon).performClick();
        Intent photo = shadowOf(activity).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
        // Three arbitrary bytes serve as the photo; they only have to upload as a file.
        shadowOf(activity).receiveResult(photo, Activity.RESULT_OK, new Intent().putExtra("result", new byte[] {1, 2, 3}));
        Await.until(() -> fetched(client).getParseFile(ParseKeys.PHOTO) != null);
        // Five notices in all, one each for email, gender, phone visibility, phone and photo.
        Await.until(() -> updates[0] == 5);

        // Reloads the client so the asserts below read the server's values, not those cached when
        // it was created.
        client.fetch();
        assertEquals(email, client.getString(ParseKeys.EMAIL));
        assertEquals(newPhone, client.getString(ParseKeys.PHONE));
        assertEquals("Feminino", client.getString(ProfilePresenter.GENDER));
        assertEquals(true, client.getBoolean(ProfilePresenter.PHONE_VISIBLE));
        assertNotNull(client.getParseFile(ParseKeys.PHOTO).getUrl());

        activity.findViewById(R.id.moreProfileButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the logout item, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.logoutMenuProfile));
        Await.until(() -> ParseUser.getCurrentUser() == null && text(R.id.userName).isEmpty());
        assertNull(ParseUser.getCurrentUser());
    }

    /**
     * Performs one field edit as a user would: open the field's editor, type the value, confirm.
     * The save runs in the background, so callers poll for its effect.
     */
    private void edit(int editIcon, int input, String value, int confirmIcon) {
        activity.findViewById(editIcon).performClick();
        ((EditText) activity.findViewById(input)).setText(value);
        activity.findViewById(confirmIcon).performClick();
    }

    /**
     * Fetches the client again from the server, wrapping the checked ParseException so the call
     * fits inside an Await lambda.
     */
    private static Client fetched(Client client) {
        try {
            return client.fetch();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a view's current text; the id must name a TextView or the cast fails.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
