package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** Stand-in for Firebase's RemoteMessage (Firebase can't run here): a push and its data. */
public final class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    /** The push whose data are the bundle's string values. */
    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                data.put(key, (String) value);
            }
        }
    }

    public Map<String, String> getData() {
        return data;
    }
}
