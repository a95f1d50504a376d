/*
 * Callbacks MainPresenter makes on the home screen: opening the two address searches, reporting an
 * invalid session and showing the nearby drivers.
 */
package com.galnodor.ui.main;

import androidx.annotation.Nullable;

import java.util.ArrayList;

/**
 * The home screen as its presenter sees it.
 */
public interface MainViewCallbacks {

    /**
     * Called by openOrigin once the session check hasn't rejected the session.
     */
    void openOriginSearch();

    void openDestinySearch();

    /** The server no longer accepts the user's session. */
    void showSessionInvalid();

    /**
     * The drivers near the pin; noDriverAvailable when there is none, expectedTime the minutes the
     * nearest one needs to reach the pin.
     */
    void showNearbyDrivers(@Nullable ArrayList<MainPresenter.MarkerData> markerData, boolean noDriverAvailable,
                           @Nullable String expectedTime);
}
