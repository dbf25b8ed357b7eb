/*
 * Stacks the timeline, times and fine-seek views, plus optional trim buttons, trim heading and
 * error text when present, in one vertical column with 14dp side insets. onMeasure and onLayout
 * walk the children in the same order with the same gaps, so the two passes must stay in step. The
 * timeline and fine-seek views get capped heights, and under a bounded height spec each child is
 * limited to the space left below it. state sets the fine-seek cap and the heading's fade and
 * slide.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import garravan.ui.runtime.MonotonicFrameClock
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal class PlayerColumn(
    context: Context,
    environment: ReverbViewEnvironment,
    val fineSeek: ReverbSpringFineSeekView,
    val nativeInputRoot: View,
    val frames: MonotonicFrameClock,
    val scope: CoroutineScope,
    val durationScale: () -> Float,
) : ViewGroup(context) {
    var state: LibraryPlayerUiState? = null
    var environment = environment
    val timeline = PlayerTimeline(context, environment)
    val times = PlayerTimes(context, environment)
    var buttons: PlayerTrimButtons? = null
    var heading: PlayerTrimHeading? = null
    var error: ParagraphView? = null

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(timeline)
        addView(times)
        addView(fineSeek)
    }

    /**
     * Converts dp to whole pixels with the environment's text density; for example, 14 at density
     * 2.5 gives 35.
     */
    fun dp(value: Float): Int = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The column leaves 14dp on each side and never goes below 0 wide.
        val columnWidth = max(0, width - dp(14f) - dp(14f))
        var height = 0
        // Both AT_MOST and EXACTLY count as bounded here, so children must fit within the height
        // that remains.
        val exactHeight = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
        val availableHeight = MeasureSpec.getSize(heightMeasureSpec)
        repeat(childCount) { index ->
            val child = getChildAt(index)
            // These gaps must match those in onLayout, or the measured and laid-out positions
            // drift apart.
            val gap = when (child) {
                times, buttons -> dp(2f)
                error -> dp(8f)
                else -> 0
            }
            val top = height + gap
            val remainingHeight = max(0, availableHeight - top)
            val maxChildHeight = when (child) {
                timeline -> dp(128f)
                // Trim mode lowers the fine-seek cap from 120dp to 104dp.
                fineSeek -> dp(if (state?.trimMode == true) 104f else 120f)
                else -> null
            }
            // A capped child gets the cap, cut to the remaining height when the spec is bounded;
            // for example, a cap of 320px with 300px left gives 300.
            val childHeightSpec = maxChildHeight?.let {
                libraryPlayerExact(if (exactHeight) min(it, remainingHeight) else it)
            } ?: if (exactHeight) {
                libraryPlayerAtMost(remainingHeight)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
            // The error text may be narrower than the column, but every other child fills the
            // column width.
            child.measure(
                if (child == error) libraryPlayerAtMost(columnWidth) else libraryPlayerExact(columnWidth),
                childHeightSpec,
            )
            height = top + child.measuredHeight
            // The heading reserves 5dp below itself, matching the extra step in onLayout.
            if (child === heading) height += dp(5f)
        }
        // resolveSize fits the summed height to the parent's spec.
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val player = state
        var y = 0
        repeat(childCount) { index ->
            val child = getChildAt(index)
            val topGap = when (child) {
                times, buttons -> dp(2f)
                error -> dp(8f)
                else -> 0
            }
            y += topGap
            // In RTL the child is aligned to the right inset, so x mirrors the 14dp left offset.
            val x = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
                width - dp(14f) - child.measuredWidth
            } else {
                dp(14f)
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            // The heading fades and slides with trim progress; for example, progress 0.5,
            // direction 1 and width 200 give a translationX of 8px.
            if (child === heading && player != null) {
                val view = child as PlayerTrimHeading
                view.alpha = player.trimVisualAlpha
                view.translationX =
                    player.trimBackProgress * (player.backDirection * view.width * .08f)
            }
            y += child.measuredHeight
            if (child === heading) y += dp(5f)
        }
    }
}
