/*
 * Builds a QR link whose data query parameter holds a JSON object with the binding's device id,
 * secret and algorithm version, a code length of 8 and the supported duration labels.
 */
package com.telvadex.kidtvlock.util

import java.net.URLEncoder

object TemporaryUnlockBindingPayloadBuilder {
    private const val QR_BASE_URL = "https://unlock.example/qrcode"
    private const val QR_QUERY_PARAM = "data"

    fun build(binding: TemporaryUnlockBinding): String {
        // Each label is quoted and the list comma-joined, e.g. labels 15m and 1h give
        // ["15m","1h"].
        val durations = TemporaryUnlockConfig.supportedDurationLabels.joinToString(
            separator = ",",
            prefix = "[",
            postfix = "]"
        ) { duration -> "\"$duration\"" }
        val payload = """
            {"deviceId":"${binding.deviceId}","sharedSecret":"${binding.sharedSecret}","algorithmVersion":"${binding.algorithmVersion}","codeLength":8,"supportedDurations":$durations}
        """.trimIndent()
        // URLEncoder form-encodes the JSON, so quotes and braces become percent escapes.
        return "$QR_BASE_URL?$QR_QUERY_PARAM=${URLEncoder.encode(payload, "UTF-8")}"
    }
}
