package com.telvadex.kidtvlock.util

import android.content.Context

/** Saves the real launcher named by an installer broadcast. */
object RealLauncherProvisioner {
    const val ACTION_SET_REAL_LAUNCHER = "com.telvadex.kidtvlock.action.SET_REAL_LAUNCHER"

    enum class Result { SAVED, INVALID_COMPONENT }

    fun provision(context: Context, component: String?): Result {
        val normalized = LauncherResolver.normalizeComponent(component)
        if (normalized == null || LauncherResolver.isExcludedPackage(normalized.packageName, context.packageName)) {
            return Result.INVALID_COMPONENT
        }
        PasswordManager.create(context).saveOriginalLauncherComponent(normalized)
        return Result.SAVED
    }
}
