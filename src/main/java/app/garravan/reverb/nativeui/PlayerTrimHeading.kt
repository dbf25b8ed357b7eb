/*
 * Lays out a heading row with a 17dp trim icon at the start, the title after a 7dp gap, and the
 * duration text pinned to the far end. The row itself is excluded from accessibility, always takes
 * the full width of its spec and is as tall as its tallest child.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.R
import app.garravan.reverb.nativeui.ReverbLibraryPlayerControlsKt.libraryPlayerControlsAtMost
import app.garravan.reverb.nativeui.ReverbLibraryPlayerControlsKt.libraryPlayerControlsExact

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class PlayerTrimHeading(
    context: Context,
    private var environment: ReverbViewEnvironment,
) : ViewGroup(context) {
    private val icon = PlayerGlyph(context, environment, ReverbIcon.Trim)
    val title = environment.paragraph(context, context.getString(R.string.trim_recording), ReverbTextRole.LABEL_LARGE)
    val duration = environment.paragraph(context, "", ReverbTextRole.BODY_SMALL)
    private fun dp(value: Float) = (value * environment.textDensity.density).roundToInt()

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        addView(icon)
        addView(title)
        addView(duration)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val available = MeasureSpec.getSize(widthMeasureSpec)
        // An unspecified height reaches the text children unchanged; any other mode becomes an
        // at-most limit of the same size.
        val verticalAvailable =
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                heightMeasureSpec
            } else {
                libraryPlayerControlsAtMost(MeasureSpec.getSize(heightMeasureSpec))
            }
        icon.measure(libraryPlayerControlsExact(min(available, dp(17f))), libraryPlayerControlsExact(if (MeasureSpec.getMode(verticalAvailable) == MeasureSpec.UNSPECIFIED) dp(17f) else min(dp(17f), MeasureSpec.getSize(verticalAvailable))))
        title.measure(libraryPlayerControlsAtMost(max(0, available - icon.measuredWidth - dp(7f))), verticalAvailable)
        // The duration gets only what icon, gap and title leave: at density 2 and 300px, the title
        // may use 300 - 34 - 14 = 252px, and if it takes 150px the duration gets at most 102px.
        duration.measure(libraryPlayerControlsAtMost(max(0, available - icon.measuredWidth - dp(7f) - title.measuredWidth)), verticalAvailable)
        // Width is the spec size whatever the spec mode.
        setMeasuredDimension(available, resolveSize(max(icon.measuredHeight, max(title.measuredHeight, duration.measuredHeight)), heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Places a child at the given start offset, mirrored for right-to-left layouts and centered vertically.
        fun place(view: View, start: Int) {
            val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - view.measuredWidth else start
            val y = ((height - view.measuredHeight) / 2f).roundToInt()
            view.layout(x, y, x + view.measuredWidth, y + view.measuredHeight)
        }

        place(icon, 0)
        place(title, icon.measuredWidth + dp(7f))
        // The start offset of width minus the duration width puts it flush at the end: x is width
        // - duration width left-to-right and 0 right-to-left.
        place(duration, width - duration.measuredWidth)
    }
}
