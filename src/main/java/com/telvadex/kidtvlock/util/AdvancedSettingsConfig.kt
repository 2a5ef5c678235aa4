/*
 * Settings snapshot saved by the backup store. Its last two fields default to null.
 */
package com.telvadex.kidtvlock.util

data class AdvancedSettingsConfig(
    val allowedPackages: Set<String>,
    val watchRules: List<WatchRule>,
    val knownPackages: Set<String>? = null,
    val restrictionEnabled: Boolean? = null
)
