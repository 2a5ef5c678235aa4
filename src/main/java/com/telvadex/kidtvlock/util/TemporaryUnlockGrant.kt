/*
 * Holds the length in minutes of a granted temporary unlock, with no checks on the value.
 */
package com.telvadex.kidtvlock.util

data class TemporaryUnlockGrant(
    val durationMinutes: Int
)
