/*
 * Callback that asks the activity to show its wake-unlock choice.
 */
package com.telvadex.kidtvlock

internal class WakeUnlockChoiceCallback(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.showWakeUnlockChoice()
    }
}
