package com.telvadex.kidtvlock.util

import android.content.ComponentName

/** What to do after lock-password setup, depending on what's already saved. */
object HomeSetupDecision {

    sealed class AfterPassword {
        /** Saved home and default home both present — finish setup. */
        object Finish : AfterPassword()
        /** Saved home but default home not set — keep it and open the system default-home settings. */
        object KeepSavedOpenDefaultHome : AfterPassword()
        /** Nothing saved yet — save the current home component. */
        data class AutoSaveCurrent(val component: ComponentName) : AfterPassword()
        /** Fallback: show picker and let user choose. */
        object ShowPicker : AfterPassword()
    }

    /**
     * A lock password always leads to ShowPicker.
     */
    fun afterPassword(
        hasLockPassword: Boolean,
        hasSavedHome: Boolean,
        defaultHomeEnabled: Boolean,
        currentHome: ComponentName?
    ): AfterPassword = when {
        // The order matters. Without a password and with a saved home, the result is Finish or
        // KeepSavedOpenDefaultHome. AutoSaveCurrent applies only when the default home
        // is disabled, nothing is saved, and currentHome is non-null. A null currentHome falls
        // through to ShowPicker.
        !hasLockPassword && defaultHomeEnabled && hasSavedHome -> AfterPassword.Finish
        !hasLockPassword && hasSavedHome && !defaultHomeEnabled -> AfterPassword.KeepSavedOpenDefaultHome
        !hasLockPassword && !hasSavedHome && !defaultHomeEnabled && currentHome != null -> AfterPassword.AutoSaveCurrent(currentHome)
        else -> AfterPassword.ShowPicker
    }
}
