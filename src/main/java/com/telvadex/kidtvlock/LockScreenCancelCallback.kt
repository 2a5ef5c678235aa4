package com.telvadex.kidtvlock

import kotlin.jvm.internal.Lambda

internal class LockScreenCancelCallback(
    private val onCancelRequested: Function0<Unit>?,
    private val activity: MainActivity
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // A supplied cancel action replaces the default return to the restricted child desktop.
        if (onCancelRequested != null) {
            onCancelRequested()
        } else {
            activity.returnToRestrictedChildDesktop()
        }
    }
}
