/*
 * The range editor's selection-duration wheel: three columns (hours, minutes, seconds) of the
 * selected duration. A vertical drag on a column turns it one row per row height; each step is
 * clamped to the maximum and reported through onDurationChanged, and a drag is framed by
 * onInteractionStart and onInteractionEnd. The selected row is drawn in the ink colour between two
 * border lines, neighbouring rows fade in the muted colour, and a duration past the maximum shows
 * in the error colour. Programmatic sets (setDurationSeconds, setSelectionDuration) report nothing
 * except setSelectionDuration, which goes through onDurationChanged like a drag.
 */
package app.garravan.reverb

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import kotlin.math.abs
import kotlin.math.floor

class RangeDurationWheelView(context: Context) : View(context) {
    var accessibilityLabel: String? = null
    var onInteractionStart: (() -> Unit)? = null
    var onDurationChanged: ((Float) -> Unit)? = null
    var onInteractionEnd: (() -> Unit)? = null
    private var seconds = 0.0
    private var maximumSeconds = Double.MAX_VALUE
    private var inkColor = 0
    private var mutedColor = 0
    private var borderColor = 0
    private var errorColor = 0
    private var dragColumn = -1
    private var dragStartY = 0f
    private var dragStartSeconds = 0.0
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    fun setPalette(ink: Int, muted: Int, border: Int, error: Int) {
        inkColor = ink
        mutedColor = muted
        borderColor = border
        errorColor = error
        invalidate()
    }

    fun setMaximumDurationSeconds(maximum: Double) {
        maximumSeconds = if (maximum.isFinite()) maximum.coerceAtLeast(0.0) else Double.MAX_VALUE
        invalidate()
    }

    fun setDurationSeconds(value: Double) {
        seconds = if (value.isFinite()) value.coerceAtLeast(0.0) else 0.0
        invalidate()
    }

    /** Moves the wheel to value and reports it, as a drag to that duration would. */
    fun setSelectionDuration(value: Float) {
        setDurationSeconds(value.toDouble())
        onDurationChanged?.invoke(value)
    }

    private fun rowHeight() = 40f * resources.displayMetrics.density

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                dragColumn = (event.x / (width / 3f).coerceAtLeast(1f)).toInt().coerceIn(0, 2)
                dragStartY = event.y
                dragStartSeconds = seconds
                parent?.requestDisallowInterceptTouchEvent(true)
                onInteractionStart?.invoke()
            }
            MotionEvent.ACTION_MOVE -> if (dragColumn >= 0) {
                val rows = ((dragStartY - event.y) / rowHeight()).toInt()
                val unit = when (dragColumn) { 0 -> 3600.0; 1 -> 60.0; else -> 1.0 }
                val next = (dragStartSeconds + rows * unit).coerceIn(0.0, maximumSeconds)
                if (next != seconds) {
                    seconds = next
                    invalidate()
                    onDurationChanged?.invoke(next.toFloat())
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> if (dragColumn >= 0) {
                dragColumn = -1
                onInteractionEnd?.invoke()
            }
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val row = rowHeight()
        val centre = height / 2f
        val whole = floor(seconds).toInt()
        val parts = RangeDurationWheelMathKt.splitRangeDurationWheelSeconds(whole)
        val values = intArrayOf(parts.hours, parts.minutes, parts.seconds)
        val limits = intArrayOf(Int.MAX_VALUE, 60, 60)
        text.textSize = row * 0.5f
        val columnWidth = width / 3f
        for (column in 0 until 3) {
            val x = columnWidth * column + columnWidth / 2f
            for (offset in -2..2) {
                val value = values[column] + offset
                if (value < 0 || value >= limits[column]) continue
                text.color = when {
                    offset != 0 -> mutedColor
                    seconds > maximumSeconds -> errorColor
                    else -> inkColor
                }
                text.alpha = (255 * (1f - abs(offset) * 0.35f)).toInt()
                val baseline = centre + offset * row - (text.ascent() + text.descent()) / 2f
                canvas.drawText(if (column == 0) value.toString() else "%02d".format(value), x, baseline, text)
            }
        }
        line.color = borderColor
        line.strokeWidth = resources.displayMetrics.density
        canvas.drawLine(0f, centre - row / 2f, width.toFloat(), centre - row / 2f, line)
        canvas.drawLine(0f, centre + row / 2f, width.toFloat(), centre + row / 2f, line)
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.contentDescription = accessibilityLabel
    }
}
