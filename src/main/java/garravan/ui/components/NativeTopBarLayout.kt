/*
 * Base layout of the compact toolbars. Children carry an ActionLayoutParams slot: START children
 * are placed from the start edge in order, END children from the end edge, and CENTER children
 * are centred across the whole width. All are centred vertically in the style's compact height.
 * The edge inset comes from the style; bindStyle sets the density, the reserved horizontal insets
 * (in pixels) and the style, and requests layout only when one of them changed. Positions mirror
 * in right-to-left layouts. Subclasses may replace measuring and layout and read the same values.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.roundToInt

open class NativeTopBarLayout(
    context: Context,
    style: NativeToolbarStyle,
) : ViewGroup(context) {
    enum class Slot { START, CENTER, END }

    /** The child's slot; centered children are centred across the full width, not the free band. */
    class ActionLayoutParams(val slot: Slot, val centered: Boolean) :
        ViewGroup.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)

    var toolbarStyle: NativeToolbarStyle = style
        private set
    var touchDensity: Float = context.resources.displayMetrics.density
        private set
    var leftInsetPx = 0
        private set
    var rightInsetPx = 0
        private set

    init {
        clipChildren = false
        clipToPadding = false
    }

    fun bindStyle(density: Float, horizontalPaddingDp: Int, style: NativeToolbarStyle) {
        if (touchDensity == density && leftInsetPx == horizontalPaddingDp &&
            rightInsetPx == horizontalPaddingDp && toolbarStyle == style
        ) return
        touchDensity = density
        leftInsetPx = horizontalPaddingDp
        rightInsetPx = horizontalPaddingDp
        toolbarStyle = style
        requestLayout()
    }

    /** Sets the reserved left and right insets in pixels; requests layout only when they changed. */
    fun setActionInsets(left: Int, right: Int) {
        if (leftInsetPx == left && rightInsetPx == right) return
        leftInsetPx = left
        rightInsetPx = right
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = resolveSize(toolbarStyle.compactHeightPx(touchDensity), heightMeasureSpec)
        val widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST)
        val heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST)
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility != View.GONE) child.measure(widthSpec, heightSpec)
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val edge = (toolbarStyle.compactEdgeInsetDp * touchDensity).roundToInt()
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // Distances from the start and end edges, in layout-direction terms.
        var start = (if (rtl) rightInsetPx else leftInsetPx) + edge
        var end = (if (rtl) leftInsetPx else rightInsetPx) + edge
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (child.visibility == View.GONE) continue
            val params = child.layoutParams as? ActionLayoutParams
            val childWidth = child.measuredWidth
            val childTop = ((height - child.measuredHeight) / 2f).roundToInt()
            val fromStart = when (params?.slot ?: Slot.START) {
                Slot.START -> start.also { start += childWidth }
                Slot.END -> (width - end - childWidth).also { end += childWidth }
                Slot.CENTER -> if (params?.centered == false) {
                    start + ((width - start - end - childWidth) / 2f).roundToInt()
                } else {
                    ((width - childWidth) / 2f).roundToInt()
                }
            }
            val childLeft = if (rtl) width - fromStart - childWidth else fromStart
            child.layout(childLeft, childTop, childLeft + childWidth, childTop + child.measuredHeight)
        }
    }
}
