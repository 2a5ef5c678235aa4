package com.telvadex.kidtvlock.util

/**
 * The two codes the lock screen takes: the parent's permanent passcode of six direction keys,
 * shown masked, and the temporary passcode of eight keys read off the phone, shown as arrows.
 */
enum class LockPasscodeMode(val length: Int, val displayMode: PasscodeDots.DisplayMode) {
    PERMANENT(6, PasscodeDots.DisplayMode.MASKED),
    TEMPORARY(8, PasscodeDots.DisplayMode.ARROWS);

    fun toggle(): LockPasscodeMode = if (this == PERMANENT) TEMPORARY else PERMANENT
}
