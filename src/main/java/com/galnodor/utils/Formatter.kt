/*
 * Stateless checks for the form fields. The phone rule counts only the digits left after Mask
 * strips the formatting, so "(11) 98765-4321" has 11 digits and passes.
 */
package com.galnodor.utils

/** Text shown on the profile and the rules of the phone and password fields. */
object Formatter {

    /** The value to show: "" when there is none. */
    fun format(value: String?): String = value ?: ""

    /**
     * A Brazilian phone number: area code and number, 10 or 11 digits once the mask is taken out
     * (the form the SMS request sends).
     */
    fun isValidPhone(phone: String): Boolean = Mask.unmask(phone).length in 10..11

    /**
     * The new password has at least 6 characters, not all blank, and the confirmation repeats
     * it (the rule whose failures ForgotPasswordPresenter reports).
     */
    fun arePasswordsValid(password: String, confirmation: String): Boolean =
        !password.isBlank() && password.length >= MIN_PASSWORD_LENGTH && password == confirmation

    /**
     * The length check runs after the blank check, so "      " (six spaces) is rejected even
     * though it has six characters.
     */
    private const val MIN_PASSWORD_LENGTH = 6
}
