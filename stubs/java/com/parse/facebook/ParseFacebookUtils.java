package com.parse.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Collection;

/** Stand-in for Parse's Facebook utils: Facebook login is a sign-in service, not rebuilt here, so a log-in answers "cancelled". */
public final class ParseFacebookUtils {

    private static ParseUser outcomeUser;
    private static ParseException outcomeError;

    /**
     * For tests only; nothing in the app may call it. Sets the outcome of the next log-in: its
     * callback gets this user and error instead of the cancel (null user, null exception). The
     * outcome is used up by that one log-in; later log-ins answer "cancelled" again.
     */
    public static synchronized void setOutcome(ParseUser user, ParseException error) {
        outcomeUser = user;
        outcomeError = error;
    }

    /** Nothing to set up: no Facebook SDK runs here. */
    public static void initialize(Context context) {
    }

    /** No Facebook login screen ever returns here: nothing to hand on. */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Shows no login screen. Delivers to the callback, on the main looper, the outcome a test set
     * with setOutcome(), or else the cancel: a null user and a null exception.
     */
    public static void logInWithReadPermissionsInBackground(Activity activity, Collection<String> permissions, LogInCallback callback) {
        final ParseUser user;
        final ParseException error;
        synchronized (ParseFacebookUtils.class) {
            user = outcomeUser;
            error = outcomeError;
            outcomeUser = null;
            outcomeError = null;
        }
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.done(user, error));
        }
    }
}
