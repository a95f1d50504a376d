/*
 * Wraps a SignUpPresenter's phoneUser as a mutable property reference bound to that presenter,
 * with get and set forwarding to its accessors.
 */
package com.galnodor.ui.account.singup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PhoneUserProperty(presenter: SignUpPresenter) : MutablePropertyReference0(presenter) {
    override fun get(): Any? {
        return (receiver as SignUpPresenter).phoneUser
    }

    /**
     * Null is accepted as a value, but any value that is not a String fails the cast with
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as SignUpPresenter).phoneUser = value as String?
    }

    override val name: String
        get() = "phoneUser"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SignUpPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getPhoneUser()Ljava/lang/String;"
    }
}
