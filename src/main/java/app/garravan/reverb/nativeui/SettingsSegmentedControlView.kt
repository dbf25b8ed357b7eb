/*
 * A segmented selector in which each settings item becomes one cell in an inset row, laid on a
 * rounded surface. The constructor marks the cell whose item value equals `selected`, and gives
 * each cell a callback that passes its item's value to `onSelected`. Callers then push the new
 * selection and environment through `bind`, which updates the palette, typography, fill and
 * clipping in place and announces changed states to accessibility services. Measurement flows from
 * this view to the surface and then to the row, which splits the width evenly among the cells.
 * `close` releases every cell.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

import garravan.ui.geometry.Rect
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb

import kotlin.math.roundToInt

internal class SettingsSegmentedControlView(
    context: Context,
    private val items: List<SettingsSegment>,
    selected: Any?,
    environment: ReverbViewEnvironment,
    playPress: () -> Any?,
    private val onSelected: (Any?) -> Any?,
) : ViewGroup(context), AutoCloseable {
    private val surface = ReverbGroupLayout(context, 30f)
    private val row = SegmentRow(context)
    private val cells = items.mapIndexed { index, item ->
        SegmentCell(context, item, index, item.value == selected, environment, playPress) {
            onSelected(item.value)
        }
    }
    /**
     * Replaced on each `bind`, so `dp` always scales by the latest text density.
     */
    private var environment = environment
    fun dp(value: Int) = (value * environment.textDensity.density).roundToInt()

    init {
        // The row divides its width by `items.size` when measuring, so an empty list would break
        // the width split.
        require(items.isNotEmpty())
        // This wrapper stays out of the accessibility tree; the inner row exposes the node
        // instead.
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO)
        @Suppress("LeakingThis")
        surface.content.addView(row, ReverbGroupLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        cells.forEach(row::addView)
        addView(surface)
        environment.palette.let { surface.setPalette(it.surfaceContainerLow, it.border) }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) =
        surface.layout(0, 0, width, height)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        surface.measure(widthMeasureSpec, heightMeasureSpec)
        // This view takes exactly the size the surface measured.
        setMeasuredDimension(surface.measuredWidth, surface.measuredHeight)
    }

    fun bind(selected: Any?, environment: ReverbViewEnvironment) {
        this.environment = environment
        val palette = environment.palette
        surface.setPalette(palette.surfaceContainerLow, palette.border)
        cells.forEachIndexed { index, cell ->
            val chosen = items[index].value == selected
            // Computed before `chosen` is overwritten, so it holds true only for cells whose
            // selection flipped.
            val changed = cell.chosen != chosen
            cell.chosen = chosen
            // A different palette instance needs a fresh selection ink.
            if (cell.environment.palette !== palette) {
                cell.selectionInk = SettingsSelectionInk(palette)
            }
            cell.environment = environment
            cell.text.setTypography(
                ReverbParagraphStyles.get(ReverbTextRole.BODY_MEDIUM),
                environment.textDensity,
                environment.sharedFontResolver,
            )
            // Selected cells retarget toward the palette's primary color, and all other cells
            // toward `Color(0)`.
            cell.backgroundDriver.retarget(Color(if (chosen) palette.primary else 0))
            // Publishes the background's current value, which can differ from the target set on
            // the line above.
            cell.publishFill(cell.background.value.toArgb())
            cell.updateClip()
            cell.requestLayout()
            // Announcements go out only for flipped cells, and only when the cell acts as a radio
            // button with a live accessibility node. A state-description change comes first, then
            // a generic content change.
            if (changed) {
                val accessibility = cell.mergedRowAccessibility
                val host = accessibility.host
                if (accessibility.role == NativeMergedRowRole.RADIO_BUTTON && accessibility.isNodePresent) {
                    ReverbMergedRowAccessibility.sendSourceEvent(
                        host,
                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                        AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION,
                    )
                    ReverbMergedRowAccessibility.sendSourceEvent(
                        host,
                        AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED,
                        AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED,
                    )
                }
            }
        }
        // Relayout is requested even when no selection changed, because density or typography may
        // have changed.
        requestLayout()
    }

    private inner class SegmentRow(context: Context) : ViewGroup(context), NativeMergedRowAccessibilityHost {
        /**
         * Filled by `onMeasure` and read by `onLayout`, so layout must follow a measure pass.
         */
        private val widths = IntArray(items.size)
        override val mergedRowAccessibility = ReverbMergedRowAccessibility(
            this,
            NativeMergedRowRole.BUTTON,
            { NativeMergedRowAccessibilityState(true, null, null, cells) },
            { false },
            null,
        )

        init {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES)
            setAccessibilityDelegate(mergedRowAccessibility)
            setClipChildren(false)
        }

        override fun addChildrenForAccessibility(outChildren: ArrayList<View>) {
            mergedRowAccessibility.addChildrenForAccessibility(outChildren)
        }

        override fun createAccessibilityNodeInfo(): AccessibilityNodeInfo? =
            if (mergedRowAccessibility.isNodePresent) super.createAccessibilityNodeInfo() else null

        // Row bounds inset by 4dp on every side, never collapsing below the inset.
        override val accessibilityBoundsInView: Rect
            get() {
                val inset = dp(4).toFloat()
                return Rect(
                    inset,
                    inset,
                    (width - inset).coerceAtLeast(inset),
                    (height - inset).coerceAtLeast(inset),
                )
            }

        override val mergesAccessibilityDescendants: Boolean
            get() = false

        override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
            super.onInitializeAccessibilityNodeInfo(info)
            info.collectionInfo =
                AccessibilityNodeInfo.CollectionInfo.obtain(1, items.size, false, 0)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            val inset = dp(4)
            val available = (MeasureSpec.getSize(widthMeasureSpec) - inset * 2).coerceAtLeast(0)
            // Example: 100px across 3 items gives base 33 and remainder 1, so the widths are 34,
            // 33, 33. With 101px, the base rounds to 34 and the remainder is -1, so the widths are
            // 33, 34, 34.
            val base = (available / items.size.toFloat()).roundToInt()
            // Spread the rounding remainder one pixel at a time over the leading cells.
            var remainder = available - base * items.size
            cells.forEachIndexed { index, cell ->
                val step = remainder.coerceIn(-1, 1)
                remainder -= step
                val width = (base + step).coerceAtLeast(0)
                widths[index] = width
                cell.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(dp(34), MeasureSpec.EXACTLY),
                )
            }
            setMeasuredDimension(
                resolveSize(MeasureSpec.getSize(widthMeasureSpec), widthMeasureSpec),
                resolveSize(dp(34) + inset * 2, heightMeasureSpec),
            )
        }
        override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
            var x = dp(4)
            cells.forEachIndexed { index, cell ->
                val left = if (layoutDirection == View.LAYOUT_DIRECTION_RTL) width - x - widths[index] else x
                cell.layout(left, dp(4), left + widths[index], dp(4) + cell.measuredHeight)
                x += widths[index]
            }
        }
    }

    override fun close() {
        // Each cell is closed in order; the surface and row need no separate release.
        cells.forEach(SegmentCell::close)
    }
}
