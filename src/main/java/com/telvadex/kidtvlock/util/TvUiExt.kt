/*
 * Helpers for TV screens: a lookup from DirectionKey to arrow drawable, a focus listener that
 * scales a view up while it is focused, and a switch that turns off the platform focus highlight.
 */
package com.telvadex.kidtvlock.util

import android.os.Build
import android.view.View

import com.telvadex.kidtvlock.R

/**
 * The when has no else branch, so each new DirectionKey value needs its own arrow here.
 */
internal fun arrowRes(key: DirectionKey): Int {
    return when (key) {
        DirectionKey.UP -> R.drawable.arrow_up
        DirectionKey.DOWN -> R.drawable.arrow_down
        DirectionKey.LEFT -> R.drawable.arrow_left
        DirectionKey.RIGHT -> R.drawable.arrow_right
    }
}

fun View.bindTvFocusScale(
    focusedScale: Float = 1.05f,
    durationMs: Long = 120L
) {
    // Replaces any focus listener already on the view. On losing focus the view animates back to
    // scale 1.
    setOnFocusChangeListener { v, hasFocus ->
        val scale = if (hasFocus) focusedScale else 1f
        v.animate()
            .scaleX(scale)
            .scaleY(scale)
            .setDuration(durationMs)
            .start()
    }
}

fun View.disableDefaultFocusHighlight() {
    // defaultFocusHighlightEnabled exists from Android 8; on earlier versions the view is left
    // unchanged.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        defaultFocusHighlightEnabled = false
    }
}
