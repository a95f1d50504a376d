/*
 * A Robolectric shadow of the hidden ActivityClient class. Its navigateUpTo restarts the Up target
 * from the application context.
 */
package com.galnodor;

import android.content.Intent;
import android.os.IBinder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Up arrow as the phone's activity manager answers it (Robolectric's answers nothing): the
 * screens above the parent screen close and the parent opens again with the Up intent, as for
 * FLAG_ACTIVITY_CLEAR_TOP. Named in robolectric.properties.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
public class NavigateUpInTask {
    @Implementation
    protected boolean navigateUpTo(IBinder token, Intent destIntent, String resolvedType, int resultCode, Intent resultData) {
        // The flags are added to a copy of the intent, so the caller's intent is left unchanged.
        // NEW_TASK is needed because the application, not an activity, starts the screen.
        RuntimeEnvironment.getApplication().startActivity(new Intent(destIntent)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // true reports that the Up navigation has been carried out.
        return true;
    }
}
