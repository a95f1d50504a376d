package com.galnodor.ui.historic

/** The ride history screen as its presenter sees it. */
interface RideHistoryViewable {

    /** The client has no rides yet. */
    fun showNoResultMessage()

    /** The rides could not be loaded. */
    fun showConnectionError()
}
