/*
 * Pairs the purpose a temporary unlock code matched with its matched window value.
 */
package com.telvadex.kidtvlock.util

data class TemporaryUnlockMatch(
    val purpose: TemporaryUnlockPurpose,
    val matchedWindow: Long
)
