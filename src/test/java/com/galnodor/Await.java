/*
 * A polling helper for Robolectric tests. Until the condition holds, it runs the main looper's
 * queued tasks and then sleeps 50 ms so that background threads can progress.
 */
package com.galnodor;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Lets the main looper and the app's background work run until a condition holds (10 s at most). */
public final class Await {
    private Await() {
    }

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked on every pass, so a condition that never becomes true fails
            // the test instead of looping forever.
            if (System.currentTimeMillis() > end) fail("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // until declares no checked exceptions, so an interruption is rethrown as an
                // unchecked exception.
                throw new IllegalStateException(e);
            }
        }
    }
}
