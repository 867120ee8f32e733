package com.vmware.vmwarebriefing.common.utils

import android.util.Base64

import java.security.MessageDigest
import java.security.SecureRandom

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts the tokens SharedPrefsUtils stores: AES/GCM, a random 12-byte IV in front of the
 * cipher text, Base64 for the preference string. The key is derived from a fixed phrase, so this
 * keeps the tokens from lying in the file as plain text; it is not a secret.
 */
object AES {
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val IV_LENGTH = 12
    private const val TAG_BITS = 128

    private val key = SecretKeySpec(
        MessageDigest.getInstance("SHA-256").digest("com.vmware.vmwarebriefing.prefs".toByteArray(Charsets.UTF_8)),
        "AES"
    )

    fun encrypt(text: String): String {
        val iv = ByteArray(IV_LENGTH)
        SecureRandom().nextBytes(iv)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
        return Base64.encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    /**
     * Throws when the text was not made by encrypt (bad Base64, or the GCM tag does not match).
     */
    fun decrypt(text: String?): String? {
        if (text == null) return null
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH))
        return String(cipher.doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH), Charsets.UTF_8)
    }
}
