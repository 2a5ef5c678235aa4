/*
 * Validates, stores and reads back home-launcher recovery data. save normalizes the raw strings
 * and rejects a home component that is not restorable, a package name that disagrees with it, or a
 * real launcher in an excluded package. Only after all checks pass does it write one
 * HomeRecoveryInfo through PasswordManager. get reads that record, applies the same restorability
 * test again, and returns it encoded as a JSON string by encode.
 */
package com.telvadex.kidtvlock.util

import android.content.ComponentName
import android.content.Context

import org.json.JSONObject

/**
 * Adapter-layer helper for read-only home recovery info queries and saving
 * installer-provided home recovery info.
 */
object HomeRecoveryProvisioner {
    val ACTION_GET_HOME_RECOVERY_INFO = "com.telvadex.kidtvlock.action.GET_HOME_RECOVERY_INFO"
    val ACTION_SAVE_HOME_RECOVERY_INFO = "com.telvadex.kidtvlock.action.SAVE_HOME_RECOVERY_INFO"

    /**
     * These extra keys are snake_case, while encode writes camelCase JSON keys, so the two sets of
     * names cannot be swapped for each other.
     */
    const val EXTRA_ORIGINAL_HOME_COMPONENT = "original_home_component"
    const val EXTRA_ORIGINAL_HOME_PACKAGE = "original_home_package"
    const val EXTRA_DISABLED_VENDOR_PACKAGE = "disabled_vendor_package"
    const val EXTRA_REAL_LAUNCHER_COMPONENT = "real_launcher_component"
    const val EXTRA_SAVED_AT = "saved_at"
    const val EXTRA_INSTALLER_VERSION = "installer_version"

    enum class SaveResult {
        SAVED,
        NO_USEFUL_DATA, // home component null or blank
        INVALID_DATA    // invalid home component, package name or real launcher component
    }

    sealed class GetResult {
        data class HasInfo(val data: String) : GetResult()
        object NoInfo : GetResult() // no saved info or saved home is not restorable
        object Failed : GetResult()
    }

    /**
     * Rejects a package that LauncherResolver excludes relative to this app's own package. It also
     * rejects a class named FallbackHome, either bare or as the last dotted segment. For example,
     * "x.y.FallbackHome" is rejected but "x.MyFallbackHome" passes.
     */
    private fun isRestorableHomeComponent(context: Context, component: ComponentName): Boolean {
        if (LauncherResolver.isExcludedPackage(component.packageName, context.packageName)) return false
        if (component.className.endsWith(".FallbackHome") || component.className == "FallbackHome") {
            return false
        }
        return true
    }

    /**
     * Returns null both when parsing fails and when the component is not restorable. Callers
     * cannot tell these cases apart, so save checks the raw string's blankness instead.
     */
    private fun normalizeRestorableComponent(context: Context, raw: String?): ComponentName? {
        val component = LauncherResolver.normalizeComponent(raw) ?: return null
        return component.takeIf { isRestorableHomeComponent(context, it) }
    }

    fun get(context: Context): GetResult {
        val info = PasswordManager.create(context).getHomeRecoveryInfo()
            ?: return GetResult.NoInfo
        // The record is checked again on read, so a stored home that now fails the test is
        // reported as NoInfo instead of HasInfo.
        if (!isRestorableHomeComponent(context, info.originalHomeComponent)) return GetResult.NoInfo
        return GetResult.HasInfo(encode(info))
    }

    fun save(
        context: Context,
        homeComponent: String?,
        packageName: String?,
        disabledVendorPackage: String?,
        realLauncherComponent: String?,
        savedAt: String?,
        installerVersion: String?
    ): SaveResult {
        val normalizedHome = normalizeRestorableComponent(context, homeComponent)
        if (normalizedHome == null) {
            // Blank home component → NO_USEFUL_DATA
            // Non-blank but not a restorable component → INVALID_DATA
            return if (homeComponent.isNullOrBlank()) {
                SaveResult.NO_USEFUL_DATA
            } else {
                SaveResult.INVALID_DATA
            }
        }
        // The package name is optional, and a blank value counts as absent. A given value must
        // match the home's package after trimming: " a.b " passes for a home in a.b, while "c.d"
        // gives INVALID_DATA.
        val trimmedPackage = packageName?.trim()?.takeIf { it.isNotEmpty() }
        if (trimmedPackage != null && trimmedPackage != normalizedHome.packageName) {
            return SaveResult.INVALID_DATA
        }
        // Normalize and validate optional realLauncherComponent BEFORE persisting anything
        val normalizedRealLauncher = realLauncherComponent?.trim()?.takeIf { it.isNotEmpty() }?.let { raw ->
            LauncherResolver.normalizeComponent(raw) ?: return SaveResult.INVALID_DATA
        }
        // Only the excluded-package test applies here. A FallbackHome class is not rejected for
        // the real launcher.
        if (normalizedRealLauncher?.let { component ->
                LauncherResolver.isExcludedPackage(component.packageName, context.packageName)
            } == true) return SaveResult.INVALID_DATA
        // The stored originalHomePackage always comes from the normalized component, never from
        // the caller's packageName. Optional strings are trimmed, and blank ones are stored as
        // null.
        PasswordManager.create(context).saveHomeRecoveryInfo(
            HomeRecoveryInfo(
                originalHomeComponent = normalizedHome,
                originalHomePackage = normalizedHome.packageName,
                disabledVendorPackage = disabledVendorPackage?.trim()?.takeIf { it.isNotEmpty() },
                realLauncherComponent = normalizedRealLauncher,
                savedAt = savedAt?.trim()?.takeIf { it.isNotEmpty() },
                installerVersion = installerVersion?.trim()?.takeIf { it.isNotEmpty() }
            )
        )
        return SaveResult.SAVED
    }

    /**
     * Null optional fields are written as JSONObject.NULL, so every key stays present with a null
     * value instead of being dropped.
     */
    fun encode(info: HomeRecoveryInfo): String {
        return JSONObject()
            .put("originalHomeComponent", info.originalHomeComponent.flattenToString())
            .put("originalHomePackage", info.originalHomePackage)
            .put("disabledVendorPackage", info.disabledVendorPackage ?: JSONObject.NULL)
            .put("realLauncherComponent", info.realLauncherComponent?.flattenToString() ?: JSONObject.NULL)
            .put("savedAt", info.savedAt ?: JSONObject.NULL)
            .put("installerVersion", info.installerVersion ?: JSONObject.NULL)
            .toString()
    }
}
