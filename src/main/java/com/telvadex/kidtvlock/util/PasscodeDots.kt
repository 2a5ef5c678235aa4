package com.telvadex.kidtvlock.util

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.telvadex.kidtvlock.R

/** One place of the passcode row: a keycap that shows a dot or the direction entered there. */
class PasscodeDotSlot(val view: ImageView)

/**
 * Builds and refreshes the row of passcode slots. Entered keys show as filled dots, or as arrows
 * where the mode shows them; the next place shows the cursor.
 */
object PasscodeDots {
    enum class DisplayMode { MASKED, ARROWS }

    /** Codes longer than six keys are read in groups of four, with a separator between. */
    private const val GROUP_SIZE = 4

    fun populate(container: LinearLayout, length: Int, slots: MutableList<PasscodeDotSlot>) {
        container.removeAllViews()
        slots.clear()
        val resources = container.resources
        val size = resources.getDimensionPixelSize(R.dimen.tv_dot_size)
        val gap = resources.getDimensionPixelSize(R.dimen.tv_dot_gap)
        for (index in 0 until length) {
            if (index > 0 && length > 6 && index % GROUP_SIZE == 0) {
                val separator = TextView(container.context, null, 0, R.style.DirectionSeparator)
                container.addView(
                    separator,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, size).apply { marginEnd = gap }
                )
            }
            val keycap = ImageView(container.context, null, 0, R.style.DirectionKeycap)
            container.addView(
                keycap,
                LinearLayout.LayoutParams(size, size).apply { if (index < length - 1) marginEnd = gap }
            )
            slots.add(PasscodeDotSlot(keycap))
        }
        render(slots, "", DisplayMode.MASKED)
    }

    fun render(slots: List<PasscodeDotSlot>, input: CharSequence, displayMode: DisplayMode) {
        slots.forEachIndexed { index, slot ->
            val key = input.getOrNull(index)?.let(DirectionKey::fromCode)
            slot.view.setImageResource(
                when {
                    key != null && displayMode == DisplayMode.ARROWS -> arrowRes(key)
                    index < input.length -> R.drawable.dot_filled
                    index == input.length -> R.drawable.dot_cursor
                    else -> R.drawable.dot_empty
                }
            )
        }
    }
}
