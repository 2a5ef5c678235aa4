/*
 * Maps each D-pad direction to a one-letter code and an Android key code, with lookups both ways;
 * fromCode ignores case ('u' gives UP), and unknown input gives null.
 */
package com.telvadex.kidtvlock.util

import android.view.KeyEvent

enum class DirectionKey(val code: Char, val keyCode: Int) {
    UP('U', KeyEvent.KEYCODE_DPAD_UP),
    DOWN('D', KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT('L', KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT('R', KeyEvent.KEYCODE_DPAD_RIGHT);

    companion object {
        fun fromCode(c: Char): DirectionKey? {
            val upper = c.uppercaseChar()
            return entries.firstOrNull { it.code == upper }
        }

        fun fromKeyCode(keyCode: Int): DirectionKey? {
            return entries.firstOrNull { it.keyCode == keyCode }
        }
    }
}
