/*
 * The nested View lists what SignInPresenter calls back. LoginActivity implements it, turning
 * showErrorMessage into a toast.
 */
package com.galnodor.ui.account.singin

import androidx.annotation.StringRes

/** What the sign-in screen shows for SignInPresenter. */
interface SignInContract {

    interface View {
        fun showErrorMessage(@StringRes message: Int)

        fun hideLoading()

        /** The user is signed in and its client loaded. */
        fun onLoginSuccess()
    }
}
