/*
 * Adds nothing to RideMode, so it takes index 0 and the car icons.
 */
package com.galnodor.data.mode;

import android.content.Context;

/** The brand this build is made for: rides, with the brand's own look. */
public class FlavorMode extends RideMode {
    public FlavorMode(Context context) {
        super(context);
    }
}
