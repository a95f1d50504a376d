/*
 * Callbacks through which ForgotPasswordPresenter moves the password recovery screen between its
 * SMS, web page and new-password steps and reports errors.
 */
package com.galnodor.ui.passwordrecovery

import androidx.annotation.StringRes

/** What ForgotPasswordPresenter tells the password recovery screen. */
interface ForgotPasswordViewable {

    /** Codes go out by SMS: the phone is checked by SMS first. */
    fun requestSms()

    /** No SMS: the recovery runs on the server's web page. */
    fun showWebView()

    /** The SMS code is checked: the new password's form. */
    fun showPasswordContainer()

    /** focusInput: ERROR_PASSWORD or ERROR_PASSWORD_CONFIRM. */
    fun showFieldError(focusInput: String, @StringRes messageCode: Int)

    /**
     * Both arguments are string resource ids: the dialog's title and its message.
     */
    fun showDialogAlert(@StringRes titleCode: Int, @StringRes messageCode: Int)

    fun showErrorMessage(@StringRes messageCode: Int)

    fun showLoading()

    /** Signed in: the app goes on from its home screen. */
    fun startApp()

    /** The web page reached its second part. */
    fun setSecondPart()
}
