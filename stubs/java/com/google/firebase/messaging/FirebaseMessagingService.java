package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's FirebaseMessagingService (Firebase can't run here): the base of the app's
 * push service. No push arrives on its own; a test (or RunApp) hands the service a RemoteMessage
 * through onMessageReceived.
 */
public abstract class FirebaseMessagingService extends Service {

    /** A push for this device arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }
}
