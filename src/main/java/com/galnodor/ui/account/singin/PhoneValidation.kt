package com.galnodor.ui.account.singin

/** The answer of the phone lookup (SignInPresenter.validatePhone): the account that holds the phone. */
class PhoneValidation(private val input: String?, private val driver: Boolean, val account: String?) {

    /** The user name the account signs in with. */
    fun input(): String? = input

    /** The phone belongs to a driver's account, not a client's. */
    fun isDriver(): Boolean = driver
}
