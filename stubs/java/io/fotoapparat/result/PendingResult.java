package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Stand-in for Fotoapparat's pending result: hands the value (null when it failed) to the callback on the main thread. */
public final class PendingResult<T> {
    private final T value;

    PendingResult(T value) {
        this.value = value;
    }

    public void whenAvailable(Function1<? super T, Unit> callback) {
        // Posts at once; the library awaits capture first.
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(value));
    }
}
