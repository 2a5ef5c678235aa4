/*
 * Shared callback that takes no arguments and does nothing when invoked.
 */
package com.telvadex.kidtvlock

internal object GuideUpdateNoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
