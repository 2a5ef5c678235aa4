/*
 * Handles cancel on the lock screen: runs the cancel action the caller supplied, and if there is
 * none, returns the activity to the restricted child desktop.
 */
package com.telvadex.kidtvlock

internal class LockScreenCancelCallback(
    private val onCancelRequested: (() -> Unit)?,
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        if (onCancelRequested != null) {
            onCancelRequested()
        } else {
            activity.returnToRestrictedChildDesktop()
        }
    }
}
