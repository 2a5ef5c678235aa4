package com.telvadex.kidtvlock.util

import com.telvadex.kidtvlock.BuildConfig

/**
 * What a temporary passcode was made for: each purpose unlocks for its own time. The label goes
 * into the binding QR and into the keyed hash, so a code made for one purpose fits no other.
 */
enum class TemporaryUnlockPurpose(val label: String, val grantDurationMs: Long) {
    UNLOCK_30_MINUTES("30m", BuildConfig.TEMPORARY_UNLOCK_30_MINUTES_MS),
    UNLOCK_60_MINUTES("60m", BuildConfig.TEMPORARY_UNLOCK_60_MINUTES_MS)
}

object TemporaryUnlockConfig {
    val supportedDurationLabels: List<String> = TemporaryUnlockPurpose.entries.map { it.label }
}
