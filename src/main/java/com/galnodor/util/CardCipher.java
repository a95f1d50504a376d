/*
 * Turns a plain text and a key text into one Base64 string in a single call, with no state kept
 * between calls. A fresh IV makes each output different even for the same input, and the receiver
 * must take the first 16 decoded bytes as the IV and the rest as cipher text.
 */
package com.galnodor.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts card data for the backend: AES-256-CBC (PKCS7 padding, SpongyCastle provider "SC",
 * which the caller adds) under the SHA-256 of the key text, with a random IV. The result is
 * Base64 of the IV followed by the cipher text.
 */
public final class CardCipher {

    private CardCipher() {
    }

    public static String encrypt(String plain, String key) throws Exception {
        // SHA-256 always yields 32 bytes, whatever the key text's length, which is why this is
        // AES-256.
        byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        // A new IV for every call, so two encryptions of the same card differ.
        new SecureRandom().nextBytes(iv);
        // Throws NoSuchProviderException when the "SC" provider has not been registered.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding", "SC");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // For example, 20 bytes of plain text pad to 32 bytes of cipher text, giving 48 bytes in
        // all and 64 Base64 characters.
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
