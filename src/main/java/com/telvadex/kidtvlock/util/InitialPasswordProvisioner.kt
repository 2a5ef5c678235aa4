package com.telvadex.kidtvlock.util

import android.content.Context

/** Sets the first passcode from an installer broadcast; the parent is asked to change it later. */
object InitialPasswordProvisioner {
    const val ACTION_SET_INITIAL_PASSWORD = "com.telvadex.kidtvlock.action.SET_INITIAL_PASSWORD"
    private const val PASSWORD_LENGTH = 6

    enum class Result { PROVISIONED, ALREADY_CONFIGURED, INVALID_PASSWORD }

    /** A password is six direction letters (U, D, L, R, any case). An existing one is kept. */
    fun provision(context: Context, password: String?): Result {
        val passwordManager = PasswordManager.create(context)
        if (passwordManager.hasPassword()) return Result.ALREADY_CONFIGURED
        val normalized = password?.trim()?.uppercase()
        if (normalized == null || normalized.length != PASSWORD_LENGTH || normalized.any { DirectionKey.fromCode(it) == null }) {
            return Result.INVALID_PASSWORD
        }
        passwordManager.savePassword(normalized)
        passwordManager.setInitialPasswordChangePending(true)
        return Result.PROVISIONED
    }
}
