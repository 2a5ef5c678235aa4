/*
 * Places children left to right in rows and starts a new row when the next child, margins
 * included, would go past the width inside the padding. onMeasure and onLayout run the same wrap
 * test over the non-GONE children in the same order, so the rows found while measuring match where
 * children are placed. Each row is as tall as its tallest child, and rows stack with no gap beyond
 * the children's margins. Both passes cast children's params to MarginLayoutParams, which the
 * layout-params overrides provide.
 */
package com.telvadex.kidtvlock.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

/**
 * Flow-style wrapping layout for guide action buttons.
 *
 * Children that don't fit on the current row wrap onto the next row.
 */
class GuideButtonFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ViewGroup(context, attrs, defStyle) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specWidth = MeasureSpec.getSize(widthMeasureSpec)
        // With no width limit, every child stays on one row.
        val maxWidth = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            Int.MAX_VALUE
        } else {
            (specWidth - paddingLeft - paddingRight).coerceAtLeast(0)
        }

        var rowWidth = 0
        var rowHeight = 0
        var totalWidth = 0
        var totalHeight = paddingTop + paddingBottom
        var childState = 0

        forEachVisibleChild { child ->
            val params = child.layoutParams as MarginLayoutParams
            measureChildForFlow(child, params, widthMeasureSpec, heightMeasureSpec)

            val childWidth = child.measuredWidth + params.leftMargin + params.rightMargin
            val childHeight = child.measuredHeight + params.topMargin + params.bottomMargin

            // The rowWidth > 0 test puts a child wider than maxWidth on a row of its own, with no
            // empty row before it. With maxWidth 300 and children 120, 120 and 120 wide, the third
            // would make 360, so it wraps: rows of 240 and 120, and totalWidth 240.
            if (rowWidth > 0 && rowWidth + childWidth > maxWidth) {
                totalWidth = max(totalWidth, rowWidth)
                totalHeight += rowHeight
                rowWidth = 0
                rowHeight = 0
            }

            rowWidth += childWidth
            rowHeight = max(rowHeight, childHeight)
            // Too-small flags from the children are gathered for resolveSizeAndState.
            childState = combineMeasuredStates(childState, child.measuredState)
        }

        // The loop never closes the last row, so it is added here.
        totalWidth = max(totalWidth, rowWidth) + paddingLeft + paddingRight
        // A rowHeight of 0 means no row had height, so only the padding counts.
        if (rowHeight > 0) {
            totalHeight += rowHeight
        }

        setMeasuredDimension(
            resolveSizeAndState(totalWidth, widthMeasureSpec, childState),
            resolveSizeAndState(totalHeight, heightMeasureSpec, childState shl MEASURED_HEIGHT_STATE_SHIFT)
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Wrapping uses the actual bounds, which can differ from the measured width when the
        // parent forces a size.
        val availableWidth = (right - left - paddingLeft - paddingRight).coerceAtLeast(0)
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0

        forEachVisibleChild { child ->
            val params = child.layoutParams as MarginLayoutParams
            val childWidth = child.measuredWidth + params.leftMargin + params.rightMargin
            val childHeight = child.measuredHeight + params.topMargin + params.bottomMargin

            // This is the same test as in onMeasure, counted from paddingLeft, so children land on
            // the rows that were measured.
            if (x > paddingLeft && x - paddingLeft + childWidth > availableWidth) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }

            val childLeft = x + params.leftMargin
            val childTop = y + params.topMargin
            child.layout(
                childLeft,
                childTop,
                childLeft + child.measuredWidth,
                childTop + child.measuredHeight
            )

            x += childWidth
            rowHeight = max(rowHeight, childHeight)
        }
    }

    /**
     * Children inflated from XML get MarginLayoutParams, so their margins are read.
     */
    override fun generateLayoutParams(attrs: AttributeSet): LayoutParams {
        return MarginLayoutParams(context, attrs)
    }

    override fun checkLayoutParams(params: LayoutParams): Boolean {
        return params is MarginLayoutParams
    }

    /**
     * Params that fail checkLayoutParams are wrapped as MarginLayoutParams, so the casts in both
     * passes hold.
     */
    override fun generateLayoutParams(params: LayoutParams): LayoutParams {
        return MarginLayoutParams(params)
    }

    override fun generateDefaultLayoutParams(): LayoutParams {
        // Children added without params default to wrap_content in both directions.
        return MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
    }

    private fun measureChildForFlow(
        child: View,
        params: MarginLayoutParams,
        parentWidthMeasureSpec: Int,
        parentHeightMeasureSpec: Int
    ) {
        // A fixed width is exact, and MATCH_PARENT takes the parent width minus padding and
        // margins. WRAP_CONTENT is measured UNSPECIFIED, so the child keeps its natural width and
        // is never squeezed; wrapping decides where it goes instead.
        val childWidthSpec = when {
            params.width >= 0 -> MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
            params.width == LayoutParams.MATCH_PARENT -> {
                getChildMeasureSpec(
                    parentWidthMeasureSpec,
                    paddingLeft + paddingRight + params.leftMargin + params.rightMargin,
                    params.width
                )
            }
            else -> MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        }

        val childHeightSpec = getChildMeasureSpec(
            parentHeightMeasureSpec,
            paddingTop + paddingBottom + params.topMargin + params.bottomMargin,
            params.height
        )

        child.measure(
            childWidthSpec,
            childHeightSpec
        )
    }

    /**
     * GONE children are skipped in both passes, while INVISIBLE ones still take space.
     */
    private inline fun forEachVisibleChild(action: (View) -> Unit) {
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility != View.GONE) {
                action(child)
            }
        }
    }
}
