/*
 * Computes the 11-character hashes that the SMS Retriever matches against. Each time appSignatures
 * is read, it takes the app's signing certificates from the package manager, and hash turns each
 * one, together with the package name, into its short code.
 */
package com.galnodor.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

/**
 * The app's hash for the SMS Retriever: the code SMS ends with it so that only this app reads
 * the message.
 */
class AppSignatureHelper(private val context: Context) {

    /**
     * One hash per signing certificate of the app: SHA-256 of "package certificate", its first
     * 9 bytes in Base64, 11 characters. Read when asked, as the helper is made before the
     * activity has a context.
     */
    @Suppress("DEPRECATION")
    val appSignatures: List<String>
        get() {
            val packageName = context.packageName
            val signatures = context.packageManager
                .getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
            // orEmpty turns a missing signature array into an empty list, so the result is never
            // null.
            return signatures.orEmpty().map { hash(packageName, it.toCharsString()) }
        }

    private fun hash(packageName: String, signature: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$packageName $signature".toByteArray(StandardCharsets.UTF_8))
        // Nine bytes are 72 bits, which is exactly 12 Base64 characters with no padding; the
        // substring keeps the first 11.
        return Base64.encodeToString(digest.copyOfRange(0, 9), Base64.NO_PADDING or Base64.NO_WRAP)
            .substring(0, 11)
    }
}
