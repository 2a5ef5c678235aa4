package com.telvadex.kidtvlock

import kotlin.jvm.internal.Lambda

/**
 * Forwards each invocation to the activity's wake-unlock choice prompt.
 */
internal class WakeUnlockChoiceCallback(private val activity: MainActivity) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        activity.showWakeUnlockChoice()
    }
}
