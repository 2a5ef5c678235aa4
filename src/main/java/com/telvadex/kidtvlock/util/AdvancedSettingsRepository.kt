/*
 * Reads and writes the advanced settings through PasswordManager and copies each save into a
 * backup store. A restore refills PasswordManager from that backup only when it holds neither a
 * configured policy nor any watch rules.
 */
package com.telvadex.kidtvlock.util

class AdvancedSettingsRepository(
    private val passwordManager: PasswordManager,
    private val backupStore: AdvancedSettingsBackupStore = AdvancedSettingsBackupStore()
) {
    fun getConfig(): AdvancedSettingsConfig {
        return AdvancedSettingsConfig(
            allowedPackages = passwordManager.getRestrictedAppAllowedPackages(),
            watchRules = passwordManager.getWatchRules(),
            knownPackages = passwordManager.getRestrictedAppKnownPackages(),
            restrictionEnabled = passwordManager.isRestrictedAppPolicyEnabled()
        )
    }

    fun hasSavedConfig(): Boolean {
        return passwordManager.isRestrictedAppPolicyConfigured() || passwordManager.hasWatchRules()
    }

    /**
     * Returns false and changes nothing when a config is already saved or no backup can be read;
     * returns true after both the policy and the watch rules are rewritten from the backup.
     */
    fun restoreFromBackupIfNeeded(): Boolean {
        if (hasSavedConfig()) {
            return false
        }

        val backup = backupStore.read() ?: return false
        passwordManager.saveRestrictedAppPolicy(
            allowedPackages = backup.allowedPackages,
            knownPackages = backup.knownPackages,
            policyConfigured = backup.restrictionEnabled ?: backup.allowedPackages.isNotEmpty()
        )
        passwordManager.saveWatchRules(backup.watchRules)
        return true
    }

    fun saveConfig(config: AdvancedSettingsConfig): Boolean {
        // A null restrictionEnabled is inferred from the allow-list: an empty list means not
        // configured, and any entry means configured.
        passwordManager.saveRestrictedAppPolicy(
            allowedPackages = config.allowedPackages,
            knownPackages = config.knownPackages,
            policyConfigured = config.restrictionEnabled ?: config.allowedPackages.isNotEmpty()
        )
        passwordManager.saveWatchRules(config.watchRules)
        backupStore.write(config)
        return true
    }
}
