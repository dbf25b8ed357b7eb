/*
 * Lays out a bar of range-export controls: a rounded surface holding a row with a close button, a
 * buffer pill and an export action, measured and placed by hand. The outer view sets its height to
 * 70 dp, within what the parent allows, and gives the surface its full size. The inner row then
 * splits the width in a fixed order: close first, export next, and the pill takes what remains,
 * centred between them. onCancel, onExport, state and visualKey are plain mutable fields set from
 * outside, and this class does not read them itself.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.RangeExportEditorState
import app.garravan.reverb.ReverbService
import kotlinx.coroutines.CoroutineScope
import kotlin.math.roundToInt

internal class ReverbRangeExportControls(
    context: Context,
    var environment: ReverbViewEnvironment,
    inputRoot: () -> View,
    scope: CoroutineScope,
) : ViewGroup(context) {

    val surface = ReverbGroupLayout(context, 28f)
    val close = ReverbStandardIconButtonView(
        context,
        environment,
        inputRoot,
        50f,
    )
    val pillSurface = ReverbGroupLayout(context, 16f)
    val pill = BufferPill(context, environment)
    val exportSurface = ReverbGroupLayout(context, 20f)
    // No click feedback is handed to the range controls, so the export action gives none.
    val exportAction = ExportContent(context, environment, {}, scope)
    /**
     * Null until assigned from outside; as a data class, two keys are equal only when environment,
     * loading, enabled and buffer all match.
     */
    var visualKey: VisualKey? = null

    var onCancel: () -> Unit = {}
    var onExport: () -> Unit = {}

    var state: RangeExportEditorState? = null

    /**
     * The view tree is surface, then row, then close, pillSurface and exportSurface. Turning
     * clipping off lets children draw past their bounds, and marking this view not important for
     * accessibility does not hide its descendants.
     */
    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        clipChildren = false
        clipToPadding = false
        addView(surface)
        val row = ControlsRow(context)
        surface.content.addView(row, ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        row.addView(close)
        row.addView(pillSurface)
        row.addView(exportSurface)

        pillSurface.content.addView(pill, ReverbGroupLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        exportSurface.content.addView(exportAction, ReverbGroupLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * Converts dp to pixels with the current environment's density, rounding to nearest; at
     * density 2, dp(8) is 16 px.
     */
    fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes the size the width spec carries, whatever its mode.
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // Gives 70 dp when unconstrained, the smaller of 70 dp and the limit under AT_MOST, and
        // the given size under EXACTLY.
        val height = resolveSize(dp(70), heightMeasureSpec)
        surface.measure(
            MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY),
        )
        setMeasuredDimension(width, height)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Uses this view's own width and height, because the passed edges are in the parent's
        // coordinates.
        surface.layout(0, 0, width, height)
    }

    // Close button at the start, export action at the end, pill centred in the space between.
    inner class ControlsRow(context: Context) : ViewGroup(context) {
        init {
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            clipChildren = false
            clipToPadding = false
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val width = MeasureSpec.getSize(widthMeasureSpec)
            val height = MeasureSpec.getSize(heightMeasureSpec)
            val padding = dp(8)
            val gap = dp(4)
            // 8 dp padding on each side, clamped so a very narrow row gives zero space, not
            // negative.
            val contentWidth = (width - padding * 2).coerceAtLeast(0)
            val contentHeight = (height - padding * 2).coerceAtLeast(0)
            // Close is an exact square of up to 50 dp, shrinking only when the content area is
            // smaller.
            close.measure(
                MeasureSpec.makeMeasureSpec(
                    contentWidth.coerceAtMost(dp(50)),
                    MeasureSpec.EXACTLY,
                ),
                MeasureSpec.makeMeasureSpec(
                    contentHeight.coerceAtMost(dp(50)),
                    MeasureSpec.EXACTLY,
                ),
            )
            // The gap shrinks to whatever is left after close, so close plus gap never exceed the
            // content width.
            val closeGap = gap.coerceAtMost((contentWidth - close.measuredWidth).coerceAtLeast(0))
            val remainingAfterClose = (contentWidth - close.measuredWidth - closeGap).coerceAtLeast(0)
            // Export is measured before the pill, so it gets its width first and the pill only
            // gets what export leaves.
            exportSurface.measure(
                MeasureSpec.makeMeasureSpec(remainingAfterClose, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(contentHeight.coerceAtMost(dp(50)), MeasureSpec.EXACTLY),
            )
            val exportGap = gap.coerceAtMost((remainingAfterClose - exportSurface.measuredWidth).coerceAtLeast(0))
            // At density 2 and a 400 px row, the content width is 368; close at 100 plus a gap of
            // 8 leaves 260; an export of 120 plus a gap of 8 leaves the pill 132.
            val pillWidth = (remainingAfterClose - exportSurface.measuredWidth - exportGap).coerceAtLeast(0)
            // The pill's height is bounded by the full content height, not capped at 50 dp like
            // the other two.
            pillSurface.measure(
                MeasureSpec.makeMeasureSpec(pillWidth, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.AT_MOST),
            )
            setMeasuredDimension(width, height)
        }

        /**
         * Repeats the measure arithmetic from the children's measured sizes; it must stay in step
         * with onMeasure, or positions drift from the widths the children were given.
         */
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            val padding = dp(8)
            val gap = dp(4)
            val contentHeight = (bottom - top - padding * 2).coerceAtLeast(0)
            val contentWidth = (right - left - padding * 2).coerceAtLeast(0)
            val closeGap = gap.coerceAtMost((contentWidth - close.measuredWidth).coerceAtLeast(0))
            val remainingAfterClose = (contentWidth - close.measuredWidth - closeGap).coerceAtLeast(0)
            val exportGap = gap.coerceAtMost((remainingAfterClose - exportSurface.measuredWidth).coerceAtLeast(0))
            val pillWidth = (remainingAfterClose - exportSurface.measuredWidth - exportGap).coerceAtLeast(0)
            // Centres vertically by half the free height: at 140 px tall the content height is
            // 108, so a 100 px close sits 4 px below the padding.
            place(close, padding, padding + ((contentHeight - close.measuredHeight) * 0.5f).roundToInt())
            // Centres the pill in its slot; a 90 px pill in a 132 px slot is offset by 21.
            place(
                pillSurface,
                padding + close.measuredWidth + closeGap + ((pillWidth - pillSurface.measuredWidth) * 0.5f).roundToInt(),
                padding + ((contentHeight - pillSurface.measuredHeight) * 0.5f).roundToInt(),
            )
            // This x makes export's end meet the content's end whenever no gap was clamped.
            place(
                exportSurface,
                padding + close.measuredWidth + closeGap + pillWidth + exportGap,
                padding + ((contentHeight - exportSurface.measuredHeight) * 0.5f).roundToInt(),
            )
        }

        /**
         * x is counted from the start edge; in RTL it is mirrored across the row's width, so close
         * ends up on the right.
         */
        fun place(view: View, x: Int, y: Int) {
            // Mirror the horizontal position for right-to-left layouts.
            val left = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - x - view.measuredWidth else x
            view.layout(left, y, left + view.measuredWidth, y + view.measuredHeight)
        }
    }

    data class VisualKey(
        val environment: ReverbViewEnvironment,
        val loading: Boolean,
        val enabled: Boolean,
        val buffer: ReverbService.BufferSlot,
    )
}
