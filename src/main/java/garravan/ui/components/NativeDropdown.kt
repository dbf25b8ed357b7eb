/*
 * Draws a clickable dropdown row: a title, the selected option's label and an arrow view taken
 * from arrow.currentMutator, all over a painted fill with optional grain and a start-edge divider.
 * bind stores the content and retargets a ViewColorTransition, whose callback publishColors
 * repaints the fill, the two texts, the arrow and the divider. onMeasure computes the gaps and
 * text sizes that onLayout then uses to center the text block and arrow, mirrored for RTL.
 * activateRow passes the bound content to the open callback. Once close has run, bind returns
 * early and the row stays inert.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Build
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.common.DropdownContent
import garravan.ui.foundation.MutatorMutex
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain
import garravan.ui.text.view.ParagraphView
import kotlin.math.roundToInt

class NativeDropdown(
    context: Context,
    internal val title: ParagraphView,
    internal val selected: ParagraphView,
    internal val arrow: MutatorMutex,
    colors: NativeDropdownColors,
    accessibilityOpen: () -> Unit,
    private val onBinding: (NativeDropdown, DropdownContent) -> Unit,
    private val open: (NativeDropdown, DropdownContent) -> Unit,
    private val foregroundColor: (ViewColorTransition, Int, Int) -> Int,
) : NativeClickableRow(context, accessibilityOpen), AutoCloseable {
    /**
     * Background paint; its color follows transition slot 0.
     */
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val divider = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
        strokeWidth = 1f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.BUTT
    }
    /**
     * Recreated or updated by setNoiseIntensity and drawn over the fill in onDraw.
     */
    private var grain: ViewGrain? = null
    private var content: DropdownContent? = null
    private var colorMotion: ViewColorTransition? = null
    internal var optionAccessibilityLabel: CharSequence? = null
    /**
     * Redraws only on a real change, because the divider is painted in draw.
     */
    var dividerAtStart = false
        set(value) {
            if (field == value) return
            field = value
            invalidate()
        }
    internal var closed = false
    /**
     * textHeight, textGap, iconGap and textWidth are written by onMeasure and read by onLayout, so
     * a layout must follow a measure.
     */
    private var textHeight = 0
    private var textGap = 0
    private var iconGap = 0
    private var textWidth = 0

    override val hasRowAction: Boolean
        get() = content != null

    init {
        // ViewGroups skip onDraw by default, and the fill and grain are painted there.
        setWillNotDraw(false)
        // The row is a single screen-reader stop; its two text children are not focusable on their
        // own.
        ViewCompat.setScreenReaderFocusable(this, true)
        ViewCompat.setScreenReaderFocusable(title, false)
        ViewCompat.setScreenReaderFocusable(selected, false)
        val arrow = this.arrow.currentMutator as View
        arrow.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        selected.setTextLayout(maxLines = 1)
        fill.color = colors.collapsed
        addView(title)
        addView(selected)
        addView(arrow)
        // Turns off automatic force-dark so Android does not recolor the painted colors on API 29
        // and later.
        if (Build.VERSION.SDK_INT >= 29) {
            isForceDarkAllowed = false
        }
    }

    /**
     * Rounds to the nearest pixel, e.g. 14 dp at density 2.625 gives 36.75, which rounds to 37.
     */
    private fun dpToPixels(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

    internal fun bind(
        dropdown: DropdownContent,
        expanded: Boolean,
        colors: NativeDropdownColors,
        visible: Boolean,
    ) {
        val textColor = colors.ink
        if (closed) return

        content = dropdown
        // A transition is dropped while the row is hidden or is about to be hidden, so the next
        // visible bind builds a new one from the current targets.
        if (visibility != VISIBLE || !visible) {
            colorMotion?.close()
            colorMotion = null
        }
        visibility = if (visible) VISIBLE else GONE
        title.setText(dropdown.label)
        selected.setText(dropdown.optionLabel(dropdown.selected)?.toString().orEmpty())

        // Slot order is fixed and matches publishColors: 0 fill, 1 title, 2 selected text, 3
        // divider.
        val targets = intArrayOf(
            if (expanded) colors.expanded else colors.collapsed,
            colors.muted,
            textColor,
            colors.divider,
        )
        val motion = colorMotion
            ?: ViewColorTransition(this, targets, this::publishColors, null).also {
                colorMotion = it
            }
        // Retargets even a freshly built transition, so both paths run the same step.
        motion.retarget(*targets)
        // Pushes colors at once so the texts and paints match the new targets without waiting for
        // the transition.
        publishColors()
        bindAction(textColor, visible)
        onBinding(this, dropdown)
        invalidate()
    }

    /**
     * Does nothing before the first bind and after close, because content is null then.
     */
    override fun activateRow() {
        content?.let { open(this, it) }
    }

    fun setNoiseIntensity(intensity: Float) {
        grain = Matrix.bindGrainLayer(this, grain, intensity)
    }

    /**
     * Repeats the onMeasure arithmetic without measuring children. Example at density 1 and width
     * 300: the available width is 300-28-10-24 = 238; a 20 px title plus 2 plus an 18 px selected
     * label gives 40, then max(40, 24) + 20 = 60, and the 72 px floor returns 72.
     */
    fun intrinsicHeight(width: Int): Int {
        val availableWidth = maxOf(
            0,
            width - dpToPixels(14) * 2 -
                dpToPixels(10) -
                dpToPixels(24),
        )

        val selectedHeight = maxOf(selected.intrinsicTextHeight(availableWidth), 0)
        val textGap = dpToPixels(2)
        val bodyHeight =
            title.intrinsicTextHeight(availableWidth) + textGap + selectedHeight
        val minimumHeight =
            dpToPixels(72)
        return maxOf(minimumHeight, maxOf(bodyHeight, dpToPixels(24)) + dpToPixels(10) * 2)
    }

    override fun onMeasure(width: Int, height: Int) {
        val widthSize = View.MeasureSpec.getSize(width)
        val paddingX = dpToPixels(14) * 2
        val contentWidth = maxOf(0, widthSize - paddingX)
        val unboundedHeight = View.MeasureSpec.getMode(height) == View.MeasureSpec.UNSPECIFIED
        // An unspecified height becomes Int.MAX_VALUE, so the later minOf limits never cut
        // anything; otherwise 10 dp of padding is removed from the top and the bottom.
        val availableHeight = if (unboundedHeight) Int.MAX_VALUE else maxOf(0, View.MeasureSpec.getSize(height) - dpToPixels(10) * 2)
        val arrowView = arrow.currentMutator as View

        // The arrow is measured at exactly 24 dp, shrunk only when the content box is smaller than
        // that.
        arrowView.measure(
            exact(minOf(dpToPixels(24), contentWidth)),
            exact(minOf(dpToPixels(24), availableHeight))
        )

        // The gap before the arrow shrinks toward 0 when the width cannot hold the full 10 dp.
        iconGap = minOf(dpToPixels(10), maxOf(0, contentWidth - arrowView.measuredWidth))

        textWidth = maxOf(0, contentWidth - arrowView.measuredWidth - iconGap)

        title.measure(
            atMost(textWidth),
            if (unboundedHeight) View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) else atMost(
                availableHeight
            )
        )
        val titleHeight = title.measuredHeight
        val availableHeight2 = maxOf(0, availableHeight - titleHeight)
        // The 2 dp gap between the texts shrinks when the title leaves less height than that.
        textGap = minOf(
            dpToPixels(2),
            availableHeight2
        )

        selected.measure(
            atMost(textWidth),
            if (unboundedHeight) View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED) else atMost(
                maxOf(0, availableHeight2 - textGap)
            )
        )
        val selectedHeight = selected.measuredHeight
        // Stored for onLayout, which centers this block and aligns the selected label to its
        // bottom.
        textHeight = titleHeight + textGap + selectedHeight

        val bodyHeight = titleHeight + textGap + maxOf(0, selectedHeight)
        val minimumHeight = dpToPixels(72)

        // The row is never shorter than 72 dp, and the arrow's height counts when it is taller
        // than the text.
        val intrinsicHeight = maxOf(
            minimumHeight,
            dpToPixels(10) * 2 + maxOf(bodyHeight, arrowView.measuredHeight),
        )
        // resolveSize respects EXACTLY and AT_MOST limits from the parent.
        setMeasuredDimension(
            View.resolveSize(widthSize, width),
            View.resolveSize(intrinsicHeight, height),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val availableHeight = maxOf(0, height - dpToPixels(10) * 2)
        // The offset goes negative when the text is taller than the space, so the overflow is
        // split evenly above and below. At density 1 and a height of 72, the available height is
        // 52; a textHeight of 40 gives an offset of 6 and a baseTop of 16.
        val offset = (availableHeight - textHeight) / 2f

        val baseTop = dpToPixels(10) + offset.roundToInt()

        placeStart(title, dpToPixels(14), baseTop)
        placeStart(
            selected,
            dpToPixels(14),
            baseTop + textHeight - selected.measuredHeight
        )

        val arrowView = arrow.currentMutator as View

        // The arrow sits right after the text column and its gap, centered vertically on its own.
        placeStart(
            arrowView,
            dpToPixels(14) + textWidth + iconGap,
            dpToPixels(10) + ((availableHeight - arrowView.measuredHeight) / 2f).roundToInt(),
        )

        layoutRowIndication()
    }

    private fun placeStart(view: View, start: Int, top: Int) {
        // Mirrors start-based positions for RTL, e.g. width 300, start 14 and a 100 px child give
        // x = 186.
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - start - view.measuredWidth else start
        view.layout(x, top, x + view.measuredWidth, top + view.measuredHeight)
    }

    @Suppress("UNCHECKED_CAST")
    internal fun publishColors() {
        // Does nothing when no transition exists, e.g. after close or while hidden.
        val motion = colorMotion ?: return
        fill.color = motion.color(0)
        val surface = fill.color
        // Each text color comes from foregroundColor given the current fill, and the arrow reuses
        // the title color.
        val title = foregroundColor(motion, surface, motion.color(1))
        this.title.setTextColor(title)
        val selected = foregroundColor(motion, fill.color, motion.color(2))
        this.selected.setTextColor(selected)
        (this.arrow.mutex as (Int) -> Unit).invoke(title)
        divider.color = motion.color(3)
        invalidate()
    }

    /**
     * The divider is drawn after the children so it sits on top; the 0.5 offset centers the 1 px
     * stroke on the edge pixel column.
     */
    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        if (!dividerAtStart) return
        val x = if (layoutDirection == LAYOUT_DIRECTION_RTL) width - 0.5f else 0.5f
        canvas.drawLine(x, 0f, x, height.toFloat(), divider)
    }

    /**
     * Paints the fill first and the grain over it, before the default drawing.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), fill)
        grain?.draw(canvas, 0f, 0f, width.toFloat(), height.toFloat())
        super.onDraw(canvas)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // The row reports itself as a Button only when an option label is set.
        info.className = if (optionAccessibilityLabel == null) "android.view.View" else "android.widget.Button"
        // The text is cleared so screen readers announce only the content description.
        info.text = null
        info.contentDescription = optionAccessibilityLabel
    }

    /**
     * Runs once only; it disables input and releases the transition, and clearing content makes
     * later activateRow calls do nothing.
     */
    override fun close() {
        if (closed) return
        closed = true
        rowEnabled = false
        isEnabled = false
        isFocusable = false
        isClickable = false
        input.bind(null)
        colorMotion?.close()
        colorMotion = null
        content = null
    }
}
