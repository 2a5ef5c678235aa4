package com.telvadex.kidtvlock.util

import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The offline algorithm "kidtvlock-offline-v1": HMAC-SHA256, keyed with the binding's shared
 * secret (URL-safe Base64), over "kidtvlock-offline-v1|<purpose label>|<window>", where the window
 * is the wall-clock time divided by WINDOW_MS. The first eight bytes of the hash, each taken
 * modulo 4, give the eight direction keys (0 up, 1 down, 2 left, 3 right).
 */
object TemporaryPasscodeVerifier {
    const val ALGORITHM_VERSION = "kidtvlock-offline-v1"
    const val WINDOW_MS = 5 * 60 * 1000L
    const val CODE_LENGTH = 8

    /** A code matches in its own window and in the one after it; the first match wins. */
    fun verify(sharedSecret: String, nowMs: Long, inputPassword: String): TemporaryUnlockMatch? {
        if (inputPassword.length != CODE_LENGTH) return null
        val key = try {
            Base64.getUrlDecoder().decode(sharedSecret)
        } catch (_: IllegalArgumentException) {
            return null
        }
        if (key.isEmpty()) return null
        val input = inputPassword.uppercase()
        val currentWindow = nowMs / WINDOW_MS
        for (window in longArrayOf(currentWindow, currentWindow - 1)) {
            for (purpose in TemporaryUnlockPurpose.entries) {
                if (code(key, purpose, window) == input) return TemporaryUnlockMatch(purpose, window)
            }
        }
        return null
    }

    private fun code(key: ByteArray, purpose: TemporaryUnlockPurpose, window: Long): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        val hash = mac.doFinal("$ALGORITHM_VERSION|${purpose.label}|$window".toByteArray(Charsets.UTF_8))
        return (0 until CODE_LENGTH).map { DirectionKey.entries[hash[it].toInt() and 3].code }.joinToString("")
    }
}
