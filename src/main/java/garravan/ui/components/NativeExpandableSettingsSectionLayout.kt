/*
 * Stacks a toggle over a reveal view and sizes the section to their summed heights, clamped by the
 * parent's height spec. Both lateinit children must be assigned before the first measure pass,
 * because measuring and layout read them without checks.
 */
package garravan.ui.components

import android.content.Context
import android.view.View
import android.view.ViewGroup

/** Toggle-above/reveal-below composite. */
abstract class NativeExpandableSettingsSectionLayout(context: Context) : ViewGroup(context) {
    lateinit var toggle: View
    lateinit var reveal: NativeExpansionView

    final override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val outerWidth = MeasureSpec.getSize(widthMeasureSpec)
        toggle.measure(exact(outerWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        reveal.measure(atMost(outerWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        setMeasuredDimension(
            View.resolveSize(outerWidth, widthMeasureSpec),
            View.resolveSize(toggle.measuredHeight + reveal.measuredHeight, heightMeasureSpec),
        )
    }

    final override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        toggle.layout(0, 0, width, toggle.measuredHeight)
        // In right-to-left layouts a reveal narrower than the section sits against the right edge.
        // For example, width 400 with a 300-wide reveal gives revealLeft 100.
        val revealLeft =
            if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - reveal.measuredWidth
            else 0
        reveal.layout(
            revealLeft,
            toggle.measuredHeight,
            revealLeft + reveal.measuredWidth,
            toggle.measuredHeight + reveal.measuredHeight,
        )
    }
}
