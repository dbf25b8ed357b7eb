/*
 * A three-column wheel (hours, minutes, seconds) for a duration in whole seconds. A vertical drag
 * on a column turns that column one row per row height; every change is clamped to the maximum
 * and reported through onDurationChanged, and a drag is framed by onInteractionStart and
 * onInteractionEnd. The selected row is drawn in the ink colour between two border lines, the
 * neighbouring rows fade out in the muted colour, and a duration that had to be clamped shows in
 * the error colour. setAppearance animates the four colours through paletteMotion.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Matrix
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Keeps one duration in whole seconds and rebuilds the three columns from it on every draw, so a
 * drag on one column carries into the others: dragging minutes past 59 raises the hour. A drag's
 * column, start y and start value are fixed on ACTION_DOWN, and each move recomputes from them
 * rather than from the previous move. Until setAppearance first runs, the four colour fields are 0
 * and draw transparent; after that, setAppearance only retargets the colour motion.
 */
class NativeDurationWheelView(context: Context, private var style: NativeDurationWheelStyle) : View(context) {
    var paletteMotion: ViewColorTransition? = null
        private set
    var inkColor = 0
    var mutedColor = 0
    var borderColor = 0
    var errorColor = 0
    /**
     * Shown duration; both setters and every drag keep it within 0..maximumSeconds.
     */
    private var seconds = 0L
    private var maximumSeconds = Long.MAX_VALUE
    /**
     * Set when a setter had to cut the value down to the maximum; setDurationSeconds recomputes
     * it, setMaximumDurationSeconds only ever sets it, and a drag that changes the value clears
     * it.
     */
    private var clamped = false
    private var label: String? = null
    private var onInteractionStart: (() -> Unit)? = null
    private var onDurationChanged: ((Double) -> Any?)? = null
    private var onInteractionEnd: (() -> Unit)? = null
    /**
     * -1 while no drag is in progress, otherwise the column picked on ACTION_DOWN; MOVE, UP and
     * CANCEL do nothing while it is -1.
     */
    private var dragColumn = -1
    private var dragStartY = 0f
    private var dragStartSeconds = 0L
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setAccessibilityLabel(label: String) {
        this.label = label
    }

    fun setOnInteractionStart(action: (() -> Unit)?) {
        onInteractionStart = action
    }

    fun setOnDurationChanged(action: ((Double) -> Any?)?) {
        onDurationChanged = action
    }

    fun setOnInteractionEnd(action: (() -> Unit)?) {
        onInteractionEnd = action
    }

    fun setAppearance(style: NativeDurationWheelStyle, palette: NativeColorScheme) {
        // Row height and side rows set the measured height, so a changed style needs a new layout.
        if (this.style != style) {
            this.style = style
            requestLayout()
        }
        // Index order 0..3 matches inkColor, mutedColor, borderColor and errorColor below.
        val colors = intArrayOf(palette.onSurface, palette.onSurfaceVariant, palette.outlineVariant, palette.error)
        val motion = paletteMotion
        // The first call creates the transition and applies the colours at once; later calls
        // animate toward the new ones through retarget.
        if (motion == null) {
            paletteMotion = ViewColorTransition(this, colors, { SheetRootLambda0(this, 8)() }) {
                Matrix.readCachedAnimatorDurationScale(context)
            }
            inkColor = colors[0]
            mutedColor = colors[1]
            borderColor = colors[2]
            errorColor = colors[3]
            invalidate()
        } else {
            motion.retarget(*colors)
        }
    }

    fun setMaximumDurationSeconds(maximum: Double) {
        // Non-finite means no limit; fractions are cut, so 90.9 becomes 90, and negatives become
        // 0.
        maximumSeconds = if (maximum.isFinite()) maximum.toLong().coerceAtLeast(0L) else Long.MAX_VALUE
        if (seconds > maximumSeconds) {
            clamped = true
            seconds = maximumSeconds
        }
        invalidate()
    }

    fun setDurationSeconds(value: Double) {
        // Rounds to the nearest second, so 90.5 becomes 91; NaN, infinities and negatives give 0.
        val next = if (value.isFinite()) value.roundToInt().toLong().coerceAtLeast(0L) else 0L
        // For example, 4000 with a maximum of 3600 shows 3600 in the error colour.
        clamped = next > maximumSeconds
        seconds = next.coerceAtMost(maximumSeconds)
        invalidate()
    }

    private fun dp(value: Float) = value * resources.displayMetrics.density

    /**
     * At least one pixel, so the drag division in onTouchEvent never divides by zero.
     */
    private fun rowHeight() = dp(style.rowHeightDp).coerceAtLeast(1f)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With the default style this is 40 dp × 5 rows = 200 dp tall.
        val height = (rowHeight() * (style.sideRows * 2 + 1)).roundToInt()
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec),
        )
    }

    /** The column under x: 0 hours, 1 minutes, 2 seconds. */
    private fun column(x: Float): Int = (x / (width / 3f)).toInt().coerceIn(0, 2)

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps scrolling parents from taking the vertical drag; it is released again on
                // UP or CANCEL.
                parent?.requestDisallowInterceptTouchEvent(true)
                dragColumn = column(event.x)
                dragStartY = event.y
                dragStartSeconds = seconds
                onInteractionStart?.invoke()
            }
            MotionEvent.ACTION_MOVE -> if (dragColumn >= 0) {
                // Dragging up turns the wheel forward.
                val rows = ((dragStartY - event.y) / rowHeight()).toInt()
                val unit = when (dragColumn) { 0 -> 3600L; 1 -> 60L; else -> 1L }
                // Rows truncate toward zero: with 80 px rows, a 170 px upward drag on minutes
                // gives 2 × 60 = +120 s from the start value, clamped to 0..maximum.
                val next = (dragStartSeconds + rows * unit).coerceIn(0L, maximumSeconds)
                if (next != seconds) {
                    seconds = next
                    clamped = false
                    // Reports only real changes, so moves within one row send nothing.
                    onDurationChanged?.invoke(next.toDouble())
                    invalidate()
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragColumn >= 0) {
                dragColumn = -1
                parent?.requestDisallowInterceptTouchEvent(false)
                if (event.actionMasked == MotionEvent.ACTION_UP) performClick()
                onInteractionEnd?.invoke()
            }
        }
        // Consumes every event while enabled, so the view keeps receiving the drag after DOWN.
        return true
    }

    override fun performClick(): Boolean = super.performClick()

    override fun onDraw(canvas: Canvas) {
        val row = rowHeight()
        val centre = height / 2f
        val parts = RangeDurationWheelTimeParts((seconds / 3600).toInt(), ((seconds / 60) % 60).toInt(), (seconds % 60).toInt())
        val values = intArrayOf(parts.hours, parts.minutes, parts.seconds)
        // Hours have no upper bound; minute and second rows outside 0..59 are skipped, so no 00 is
        // drawn below 59.
        val limits = intArrayOf(Int.MAX_VALUE, 60, 60)
        text.textSize = style.textSizeSp * resources.displayMetrics.scaledDensity
        val columnWidth = width / 3f
        for (column in 0 until 3) {
            val x = columnWidth * column + columnWidth / 2f
            for (offset in -style.sideRows..style.sideRows) {
                val value = values[column] + offset
                if (value < 0 || value >= limits[column]) continue
                text.color = when {
                    offset != 0 -> mutedColor
                    clamped -> errorColor
                    else -> inkColor
                }
                // Set after color, which also sets alpha; with two side rows, offsets 0, ±1 and ±2
                // give 255, 170 and 85.
                text.alpha = (255 * (1f - abs(offset) / (style.sideRows + 1f))).roundToInt()
                // Subtracting half of ascent plus descent centres the glyphs on the row's centre
                // line.
                val baseline = centre + offset * row - (text.ascent() + text.descent()) / 2f
                canvas.drawText(if (column == 0) value.toString() else "%02d".format(value), x, baseline, text)
            }
        }
        line.color = borderColor
        line.strokeWidth = dp(1f)
        // The two lines bound the selected row, half a row above and below the centre.
        canvas.drawLine(0f, centre - row / 2f, width.toFloat(), centre - row / 2f, line)
        canvas.drawLine(0f, centre + row / 2f, width.toFloat(), centre + row / 2f, line)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.contentDescription = label
        // For example, 3725 s reads as 1:02:05.
        info.stateDescription = "%d:%02d:%02d".format(seconds / 3600, (seconds / 60) % 60, seconds % 60)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
        info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
    }
}
