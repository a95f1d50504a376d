/*
 * Presents one SignUpPresenter's password as a bound mutable property reference, casting the
 * stored receiver back to the presenter on every read and write.
 */
package com.galnodor.ui.account.singup

import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PasswordProperty(presenter: SignUpPresenter) : MutablePropertyReference0(presenter) {
    override fun get(): Any? {
        return (receiver as SignUpPresenter).password
    }

    /**
     * A null value passes the String? cast, while a value of another type throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as SignUpPresenter).password = value as String?
    }

    override val name: String
        get() = "password"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(SignUpPresenter::class.java)
    }

    override fun getSignature(): String {
        return "getPassword()Ljava/lang/String;"
    }
}
