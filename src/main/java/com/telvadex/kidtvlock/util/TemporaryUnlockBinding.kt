/*
 * Creates the device binding for offline temporary unlocks: the secret bytes are URL-safe Base64
 * encoded without padding and paired with a random device id prefixed "tvlock-".
 */
package com.telvadex.kidtvlock.util

import java.util.Base64
import java.util.UUID

data class TemporaryUnlockBinding(
    val deviceId: String,
    val sharedSecret: String,
    val algorithmVersion: String = "kidtvlock-offline-v1"
) {
    companion object {
        /**
         * Passing bytes fixes the secret; otherwise the generator supplies them.
         */
        fun create(secretBytes: ByteArray = TemporaryUnlockSecretGenerator.generate()): TemporaryUnlockBinding {
            val encodedSecret = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(secretBytes)
            val deviceId = "tvlock-${UUID.randomUUID()}"
            return TemporaryUnlockBinding(deviceId = deviceId, sharedSecret = encodedSecret)
        }
    }
}
