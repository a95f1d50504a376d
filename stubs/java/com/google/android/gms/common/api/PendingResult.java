package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Stand-in for Play services' PendingResult (Play services can't run here): holds a result that is already known and hands it to the callback on the main looper. */
public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Delivers the result to the callback, posted on the main looper as Play services does. */
    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
