/*
 * The storage section's body: one row with the path text, an optional reset and the choose
 * button, and the move button on a line under it. Reset and choose are 48 dp squares and the path
 * takes what is left of the row; the row sits 10 dp below the top and move right under the row,
 * with 10 dp below it. Children are placed from the start edge and mirrored in right-to-left.
 */
package garravan.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import garravan.ui.reverb.settings.ReverbSettingsStorageSection

@SuppressLint("ViewConstructor")
class NativeMaterialButtonContentGroup(
    private val parent: ReverbSettingsStorageSection,
    context: Context,
) : ViewGroup(context) {
    private var rowHeight = 0
    private var firstGap = 0
    private var secondGap = 0

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val section = parent
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        var contentWidth = maxOf(0, widthSize - section.dp(16) * 2)
        // No width goes negative: each button is capped by what is left, and each gap by what is
        // left after it.
        secondGap = 0
        if (section.state.hasCustomDirectory) {
            section.reset.measure(exact(minOf(section.dp(48), contentWidth)), exact(section.dp(48)))
            contentWidth -= section.reset.measuredWidth
            secondGap = minOf(section.dp(8), contentWidth)
            contentWidth -= secondGap
        }
        section.choose.measure(exact(minOf(section.dp(48), contentWidth)), exact(section.dp(48)))
        contentWidth -= section.choose.measuredWidth
        firstGap = minOf(section.dp(8), contentWidth)
        contentWidth -= firstGap
        section.path.measure(exact(contentWidth), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        rowHeight = maxOf(
            section.path.measuredHeight,
            section.choose.measuredHeight,
            if (section.state.hasCustomDirectory) section.reset.measuredHeight else 0,
        )
        section.move.measure(atMost(maxOf(0, widthSize - section.dp(16) * 2)), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        setMeasuredDimension(widthSize, section.dp(10) * 2 + rowHeight + section.move.measuredHeight)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val section = parent
        var start = section.dp(16)
        placeCentered(section.path, start)
        start += section.path.measuredWidth + firstGap
        if (section.state.hasCustomDirectory) {
            placeCentered(section.reset, start)
            start += section.reset.measuredWidth + secondGap
        }
        placeCentered(section.choose, start)
        place(section.move, section.dp(16), section.dp(10) + rowHeight)
    }

    private fun placeCentered(view: View, start: Int) =
        place(view, start, (rowHeight - view.measuredHeight) / 2 + parent.dp(10))

    private fun place(view: View, start: Int, y: Int) {
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - view.measuredWidth else start
        view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
    }
}
