/*
 * Exposes AppCore's instance property as a bound, mutable Kotlin property reference that reads and
 * writes it on the receiver.
 */
package com.galnodor.core

import com.galnodor.models.Client

internal class ClientInstanceAccessor(receiver: AppCore) : kotlin.jvm.internal.MutablePropertyReference0(receiver) {
    override fun get(): Any? {
        return (boundReceiver as AppCore).instance
    }

    override val name: String get() {
        return "instance"
    }

    override fun getOwner(): kotlin.reflect.KDeclarationContainer {
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(AppCore::class.java)
    }

    override fun getSignature(): String {
        // JVM descriptor of the getter: no arguments, returning Client.
        return "getInstance()Lcom/galnodor/models/Client;"
    }

    /**
     * The cast throws if value is null or not a Client.
     */
    override fun set(value: Any?) {
        (boundReceiver as AppCore).instance = value as Client
    }
}
