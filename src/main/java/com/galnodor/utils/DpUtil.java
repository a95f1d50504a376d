/*
 * Scales dp by the display density and rounds. For example, 16 dp at density 2.625 gives 42 px.
 */
package com.galnodor.utils;

import android.content.Context;

/** Converts density-independent pixels to the screen's pixels. */
public final class DpUtil {

    private DpUtil() {
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
