package com.telvadex.kidtvlock.util

import android.content.Context

/** Sets the apps allowed during a timed unlock from an installer broadcast. */
object RestrictedAppsProvisioner {
    const val ACTION_SET_RESTRICTED_ALLOWED_PACKAGES =
        "com.telvadex.kidtvlock.action.SET_RESTRICTED_ALLOWED_PACKAGES"

    enum class Result { SAVED, INVALID_PACKAGES }

    /** Packages come comma or space separated; one bad name refuses all. None turns the policy off. */
    fun provision(context: Context, allowedPackages: String?): Result {
        val raw = allowedPackages ?: return Result.INVALID_PACKAGES
        val packages = AdvancedSettingsConfigCodec.normalizePackages(raw.split(',', ' ', '\n', '\t'))
            ?: return Result.INVALID_PACKAGES
        PasswordManager.create(context).saveRestrictedAppAllowedPackages(packages)
        return Result.SAVED
    }
}
