package com.google.android.gms.auth.api.phone;

import android.content.Context;

/** Stand-in for Play services' SmsRetriever (Play services can't run here): the client factory and the broadcast names the app reads. */
public final class SmsRetriever {
    /** Broadcast action of a retrieved SMS; nothing sends it here unless a test does. */
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    /** Extra holding the com.google.android.gms.common.api.Status of the retrieval. */
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    /** Extra holding the full SMS text (a String). */
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";

    private SmsRetriever() {
    }

    public static SmsRetrieverClient getClient(Context context) {
        // The context goes unused here, while Play services builds its client on it.
        return new SmsRetrieverClient();
    }
}
