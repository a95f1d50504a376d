/*
 * Adds nothing to FlavorMode, so it keeps the ride category's index 0 and its icons.
 */
package com.galnodor.data.mode;

import android.content.Context;

/** The flavour that offers the vehicle options on the payment screen. */
public class CarvipMode extends FlavorMode {
    public CarvipMode(Context context) {
        super(context);
    }
}
