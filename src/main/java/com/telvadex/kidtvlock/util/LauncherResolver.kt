package com.telvadex.kidtvlock.util

import android.content.ComponentName

/** Picks the TV's real launcher among the HOME activities, leaving out this app and the system's. */
object LauncherResolver {
    data class LauncherCandidate(val packageName: String, val className: String) {
        val componentName: ComponentName
            get() = ComponentName(packageName, className)
    }

    /** The system's resolver, fallback home and setup homes are never a real launcher. */
    private val nonLauncherPackages = setOf(
        "android",
        "com.android.settings",
        "com.android.tv.settings",
        "com.android.provision",
        "com.google.android.setupwizard",
        "com.google.android.tungsten.setupwraith",
    )

    fun isExcludedPackage(packageName: String, ownPackage: String): Boolean =
        packageName == ownPackage || packageName in nonLauncherPackages

    fun selectOriginalLauncherComponent(
        candidates: List<LauncherCandidate>,
        ownPackage: String
    ): ComponentName? = candidates.firstOrNull { !isExcludedPackage(it.packageName, ownPackage) }?.componentName

    /** "pkg/cls" or "pkg/.cls" to a component; null when blank or not a valid name. */
    fun normalizeComponent(raw: String?): ComponentName? {
        val component = raw?.trim()?.takeIf { it.isNotEmpty() }?.let(ComponentName::unflattenFromString)
            ?: return null
        val validPackage = AdvancedSettingsConfigCodec.normalizePackages(listOf(component.packageName))
        if (validPackage.isNullOrEmpty() || component.className.isBlank() || component.className.any { it.isWhitespace() }) {
            return null
        }
        return component
    }
}
