package com.galnodor.ui.account.sms

import androidx.annotation.StringRes

/** What SmsPresenter tells the SMS screen. */
interface SmsViewable {

    /** The code went out; the screen counts its time down and waits for it. */
    fun startCounter(code: Int)

    /** The outcome of a step (SmsPresenter's RESULT_SUCCESS, SEND_FAIL, ...) with its message. */
    fun showDialog(result: String, @StringRes message: Int)
}
