package com.galnodor.ui.splash

import androidx.annotation.StringRes

/**
 * The splash screen as its presenter sees it.
 */
interface SplashViewable {

    /** The session is settled (or there is none): load what the app needs, then move on. */
    fun refreshView()

    /** The server rejected the session: say so, then go to login. */
    fun refreshLogout()

    /** The session could not be checked; offer to try again. */
    fun showError(@StringRes titleRes: Int, @StringRes messageRes: Int)
}
