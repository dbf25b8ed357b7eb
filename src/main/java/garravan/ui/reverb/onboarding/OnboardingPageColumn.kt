/*
 * Stacks visible children top to bottom in a single column, each preceded by a dp gap and sized by
 * its Item params. onMeasure and onLayout walk the children in the same order and skip GONE ones
 * in both, so the measured height equals the laid-out extent. Children sit at the start edge,
 * which is the right side in RTL.
 */
package garravan.ui.reverb.onboarding

import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.graphics.Matrix
import kotlin.math.roundToInt

internal class OnboardingPageColumn(
    context: Context,
) : ViewGroup(context) {
    /**
     * A fixed widthDp takes precedence over fillWidth; the WRAP_CONTENT base values are ignored by
     * onMeasure.
     */
    class Item(
        val beforeDp: Int,
        val widthDp: Int?,
        val heightDp: Int?,
        val fillWidth: Boolean,
    ) : LayoutParams(
        WRAP_CONTENT,
        WRAP_CONTENT,
    )

    fun add(
        child: View,
        beforeDp: Int = 0,
        widthDp: Int? = null,
        heightDp: Int? = null,
        fillWidth: Boolean = false,
    ) {
        addView(
            child,
            Item(
                beforeDp = beforeDp,
                widthDp = widthDp,
                heightDp = heightDp,
                fillWidth = fillWidth,
            ),
        )
    }

    override fun onMeasure(
        widthSpec: Int,
        heightSpec: Int,
    ) {
        val width = MeasureSpec.getSize(widthSpec)
        var height = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) {
                continue
            }
            val item = child.layoutParams as Item
            height += dp(item.beforeDp)
            val childWidth =
                when {
                    // Fixed width is capped at the column width: widthDp 400 at density 2 gives
                    // 800 px, clipped to 600 in a 600 px column.
                    item.widthDp != null -> Matrix.exact(minOf(dp(item.widthDp), width))
                    item.fillWidth -> Matrix.exact(width)
                    else -> MeasureSpec.makeMeasureSpec(width.coerceAtLeast(0), MeasureSpec.AT_MOST)
                }
            // Without heightDp the child is unconstrained vertically and picks its own height.
            val childHeight =
                item.heightDp?.let { Matrix.exact(dp(it)) }
                    ?: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            child.measure(childWidth, childHeight)
            height += child.measuredHeight
        }
        // resolveSize lets an exact or at-most parent spec override the summed height.
        setMeasuredDimension(
            resolveSize(width, widthSpec),
            resolveSize(height, heightSpec),
        )
    }

    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        var y = 0
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == GONE) {
                continue
            }
            val item = child.layoutParams as Item
            val start = y + dp(item.beforeDp)
            // In RTL the child's right edge lines up with the column's right edge.
            val colStart = if (rtl) width - child.measuredWidth else 0
            child.layout(
                colStart,
                start,
                colStart + child.measuredWidth,
                start + child.measuredHeight,
            )
            y = start + child.measuredHeight
        }
    }

    /**
     * Rounds to the nearest pixel: 12 dp at density 2.75 gives 33 px.
     */
    fun dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()
}
