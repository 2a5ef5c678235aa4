/*
 * Returns length bytes, 32 by default, filled from a new SecureRandom.
 */
package com.telvadex.kidtvlock.util

import java.security.SecureRandom

object TemporaryUnlockSecretGenerator {
    fun generate(length: Int = 32): ByteArray {
        val out = ByteArray(length)
        SecureRandom().nextBytes(out)
        return out
    }
}
