/*
 * Binds a PhotoActivity instance as the receiver and exposes its camera as a mutable property
 * reference, so callers can read or replace the Fotoapparat through the reflection API.
 */
package com.galnodor.ui.account.photo

import io.fotoapparat.Fotoapparat
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PhotoCameraProperty(activity: PhotoActivity) : MutablePropertyReference0(activity) {
    override fun get(): Any? {
        return (receiver as PhotoActivity).camera
    }

    /**
     * The cast allows null, which clears the camera, but any non-Fotoapparat value throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        (receiver as PhotoActivity).camera = value as Fotoapparat?
    }

    override val name: String
        get() = "camera"

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PhotoActivity::class.java)
    }

    override fun getSignature(): String {
        return "getCamera()Lio/fotoapparat/Fotoapparat;"
    }
}
