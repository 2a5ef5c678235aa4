/*
 * Pairs an app's package name with its display label.
 */
package com.telvadex.kidtvlock.util

data class LaunchableApp(val packageName: String, val label: String)
