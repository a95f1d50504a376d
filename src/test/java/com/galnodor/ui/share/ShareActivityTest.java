/*
 * A Robolectric test of the share screen. The client id stored in the app's data manager is shown,
 * sent through a chooser wrapping an ACTION_SEND intent, and copied to the clipboard. The id is
 * stored before the activity is built, so the screen has it from its first setup.
 */
package com.galnodor.ui.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.galnodor.MobAppsApplication;
import com.mobapps.client.carvip.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void theClientIdIsShownSharedAndCopied() {
        MobAppsApplication app = (MobAppsApplication) RuntimeEnvironment.getApplication();
        app.getDataManager().setClientId("Xy12Ab34Cd");
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class, ShareActivity.getIntent(app)).setup().get();
        assertEquals("Xy12Ab34Cd", ((TextView) activity.findViewById(R.id.idClient)).getText().toString());

        activity.findViewById(R.id.btShare).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the real send intent under EXTRA_INTENT, so its action and text are
        // checked there.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Xy12Ab34Cd"));

        activity.findViewById(R.id.copyButton).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the first item of the primary clip is compared with the id.
        assertEquals("Xy12Ab34Cd", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
