/*
 * Draws and drives a discrete slider with nine integer positions, 0 through 8: a split rounded
 * track with tick dots, a thumb, and optional grain over both. Taps go through the tap node and
 * drags through the drag router, and both are exposed together in nodes. Keys and accessibility
 * actions are translated here into candidate values. Every route ends in requestValue, which only
 * reports a changed integer to changed and never writes the model. onMeasure fills the model's
 * width, thumb width and direction and caches geometry, which onDraw then reads; colors come from
 * a lazy transition seeded by targetColors.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.view.ViewCompat
import kotlin.math.roundToInt
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.graphics.Color
import garravan.ui.graphics.ViewGrain
import garravan.ui.graphics.bindGrainLayer
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb
import app.garravan.reverb.NativeDragAxis
import garravan.ui.input.phase.NativeDragPhaseNode
import app.garravan.reverb.NativeDragPointerRouter
import app.garravan.reverb.NativeDragSink
import garravan.ui.geometry.Offset
import garravan.ui.unit.Velocity
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.unit.lerp

/**
 * View-based discrete slider: a rounded track with tick marks and a thumb, driven by taps,
 * drags, keys and accessibility actions. Values only change through [requestValue].
 */
internal class SliderBody(
    context: Context,
    value: Int,
    enabled: Boolean,
    internal var density: Float,
    internal var style: NativeDiscreteSliderStyle,
    internal var palette: NativeColorScheme,
    description: String,
    onDrag: (Float) -> Unit,
    private var changed: ((Int) -> Unit)?,
) : View(context), AutoCloseable {
    /**
     * The model's range and maximum must stay equal to 8; drawing, key handling and accessibility
     * bounds use maximum, while key steps use model.range.
     */
    internal val model = DiscreteSliderModel(value, 0..8)
    /**
     * Lazy, so the transition is built on first draw with palette already set; the array order
     * from targetColors must match the companion indices.
     */
    internal val colorMotion by lazy {
        ViewColorTransition(this, targetColors(isEnabled), { invalidate() }, null)
    }
    private var dragging = false
    private val maximum = 8
    private val configuration = ViewConfiguration.get(context)
    /**
     * Null when the binding yields no layer; drawing then skips grain for both the track and the
     * thumb.
     */
    internal var grain: ViewGrain? = bindGrainLayer(this, null, palette.surfacePreset?.foregroundGrain ?: 0f)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val path = Path()
    private val radii = FloatArray(8)
    /**
     * Starts at width 0 and is replaced on every onMeasure, which also passes the current drag
     * state and direction.
     */
    private var geometry = measure(0, density, model.fraction, false, false, style)
    /**
     * Shares the model with this view, so it reads the width, thumb width and direction set in
     * onMeasure; it is given a size of 48 density-scaled units and reports through requestValue.
     */
    internal val tap = SliderTapNode(this, model, { isEnabled }, { 48f * density }, ::requestValue)
    /**
     * Touch slop and fling velocity are read lazily from the system configuration; the router may
     * ask the parent to stop intercepting touches, and its sink turns drag deltas into requestValue.
     */
    val drag = NativeDragPointerRouter(
        NativeDragAxis.HORIZONTAL,
        { configuration.scaledTouchSlop.toFloat() },
        { configuration.scaledMaximumFlingVelocity.toFloat() },
        { dragging },
        object : NativeDragSink {
            override fun start(nodeOffset: Offset) = setDragging(true)

            // Deltas are negated in RTL; the model reports only a newly reached value.
            override fun delta(nodeDelta: Offset) {
                model.dispatch(if (model.rtl) -nodeDelta.x else nodeDelta.x)?.let(::requestValue)
            }

            override fun stop(velocity: Velocity) = setDragging(false)

            override fun cancel() = setDragging(false)
        },
        { parent?.requestDisallowInterceptTouchEvent(it as Boolean) },
    )

    /** measure takes the dragging flag, so a change re-lays out the slider. */
    private fun setDragging(value: Boolean) {
        if (dragging == value) return
        dragging = value
        requestLayout()
        invalidate()
    }
    val nodes = listOf<NativeViewPhasePointerNode>(
        tap,
        NativeDragPhaseNode(this, drag, 0.toByte()),
    )

    /**
     * Focusability follows enabled, so a disabled slider cannot take key focus; drag.isEnabled is
     * kept in step with it.
     */
    init {
        defaultFocusHighlightEnabled = false
        isEnabled = enabled
        isFocusable = enabled
        isClickable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        contentDescription = description
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isForceDarkAllowed = false
        }
        drag.setEnabled(enabled)
    }

    /**
     * Cancels an in-flight tap and resets the drag before detaching, so no half-finished gesture
     * survives a reattach.
     */
    override fun onDetachedFromWindow() {
        tap.cancel()
        drag.reset()
        super.onDetachedFromWindow()
    }

    /**
     * Height is the larger of thumb and track, so the thumb can overhang the track.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        geometry = measure(width, density, model.fraction, dragging, layoutDirection == View.LAYOUT_DIRECTION_RTL, style)
        model.width = width
        model.thumbWidth = geometry.thumbWidth
        model.rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        val resolvedWidth = View.resolveSize(width, widthMeasureSpec)
        val resolvedHeight = View.resolveSize(maxOf(geometry.thumbHeight, geometry.trackHeight), heightMeasureSpec)
        setMeasuredDimension(resolvedWidth, resolvedHeight)
    }

    /**
     * The track is drawn in its own translated space, with the save count restored even if drawing
     * throws; the thumb is drawn in view coordinates, shifted up by visualTop.
     */
    override fun onDraw(canvas: Canvas) {
        val value = geometry
        val active = colorMotion.color(ActiveTrack)
        val inactive = colorMotion.color(InactiveTrack)
        val thumb = colorMotion.color(Thumb)
        val save = canvas.save()
        try {
            canvas.translate(value.trackX.toFloat(), (value.trackY - value.visualTop).toFloat())
            drawTrack(canvas, value, active, inactive, colorMotion.color(StopIndicator))
        } finally {
            canvas.restoreToCount(save)
        }
        paint.color = thumb
        val left = value.thumbX.toFloat()
        val primaryTop = value.thumbY - value.visualTop
        val corner = minOf(value.thumbWidth, value.thumbHeight) / 2f
        val right = left + value.thumbWidth
        val bottom = primaryTop.toFloat() + value.thumbHeight
        canvas.drawRoundRect(left, primaryTop.toFloat(), right, bottom, corner, corner, paint)
        val surfaceGrain = grain
        if (surfaceGrain != null) {
            surfaceGrain.draw(canvas, left, primaryTop.toFloat(), right, bottom, corner, paint.alpha)
        }
    }

    /**
     * Track space runs from 0 to trackWidth. For example, with width 200, height 16, density 2 and
     * thumbWidth 8: track is 8, stopDiameter 8, stopGap 12 + 4 = 16. At fraction 0.5 the thumb is
     * at 8 + 184 × 0.5 = 100, the inactive part spans 116 to 200, and activeRight is 84.
     */
    private fun drawTrack(
        canvas: Canvas,
        value: DiscreteSliderGeometry,
        active: Int,
        inactive: Int,
        stop: Int,
    ) {
        val width = value.trackWidth.toFloat()
        val height = value.trackHeight.toFloat()
        val track = height / 2f
        // Dividing and then multiplying by density leaves the value equal to track, which is half
        // the track height.
        val stopDiameter = track / density * density
        val stopInset = 2f * density
        val stopGap = 6f * density + value.thumbWidth / density * density / 2f
        val fraction = model.fraction
        // At the two ends the thumb sits exactly at 0 or width; between them it is inset by
        // stopDiameter on both sides.
        val thumb = if (fraction == 0f || fraction == 1f) {
            width * fraction
        } else {
            stopDiameter + (width - 2f * stopDiameter) * fraction
        }
        val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        // The outer end of each part gets the full radius stopDiameter and the end beside the
        // thumb gets stopInset; the two values swap in RTL.
        val outer = if (rtl) stopInset else stopDiameter
        val outerRight = if (rtl) stopDiameter else stopInset
        // The inactive part and its end dot are drawn only while there is room past the thumb gap
        // for a stop.
        if (thumb < width - stopGap - stopDiameter) {
            val inactiveLeft = thumb + stopGap
            val left = if (rtl) 0f else inactiveLeft
            shape(canvas, left, width - inactiveLeft, height, outerRight, outer, inactive)
            val stopX = if (rtl) stopDiameter else width - stopDiameter
            paint.color = active
            canvas.drawCircle(stopX, track, 2f * density, paint)
        }
        val activeRight = thumb - stopGap
        if (activeRight > outer) {
            val left = if (rtl) width - activeRight else 0f
            shape(canvas, left, activeRight, height, outer, outerRight, active)
        }
        // Indices 0 through 7 only, at x = stopDiameter + (width − 2·stopDiameter)·index/8; in the
        // example, tick 4 lands at 100 and is hidden because 84 ≤ 100 ≤ 116.
        repeat(maximum) { index ->
            val x = lerp(stopDiameter, width - stopDiameter, index.toFloat() / maximum)
            // Ticks under the thumb and its gap are not drawn.
            val hidden = x >= activeRight && x <= thumb + stopGap
            if (hidden) return@repeat
            val drawX = if (rtl) width - x else x
            // Ticks on the active part take the stop color so they contrast with it, and the
            // others take the active color.
            paint.color = if (x in 0f..activeRight) stop else active
            canvas.drawCircle(drawX, track, 2f * density, paint)
        }
    }

    /**
     * Fills a rounded rectangle whose left corners use leftRadius and right corners use
     * rightRadius.
     */
    private fun shape(
        canvas: Canvas,
        left: Float,
        width: Float,
        height: Float,
        leftRadius: Float,
        rightRadius: Float,
        color: Int,
    ) {
        // addRoundRect expects the pairs in the order top-left, top-right, bottom-right,
        // bottom-left, so indices 0, 1, 6 and 7 are the left corners.
        radii[0] = leftRadius; radii[1] = leftRadius
        radii[6] = leftRadius; radii[7] = leftRadius
        radii[2] = rightRadius; radii[3] = rightRadius
        radii[4] = rightRadius; radii[5] = rightRadius
        // Reuses the single path and radii buffer instead of allocating them during draw.
        path.rewind()
        path.addRoundRect(left, 0f, left + width, 0f + height, radii, Path.Direction.CCW)
        paint.color = color
        canvas.drawPath(path, paint)
        val surfaceGrain = grain ?: return
        surfaceGrain.grain.drawGrain(canvas, path, paint.alpha)
    }

    /**
     * Both the model and the cached geometry depend on direction, so a direction change needs a
     * new layout as well as a redraw.
     */
    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        model.rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        requestLayout()
        invalidate()
    }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        info.className = "android.widget.SeekBar"
        // Reported as a float range from 0 to 8, with the model's current value.
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
            0f,
            maximum.toFloat(),
            model.value,
        )
        // Rounds to two decimals, for example 3.456 becomes 3.46.
        val percent = (model.value * 100f).roundToInt() / 100f
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.stateDescription = percent.toString()
        } else {
            // Before API 30 the state description goes into the extras key that AndroidX compat
            // reads.
            info.extras.putCharSequence(
                "androidx.view.accessibility.AccessibilityNodeInfoCompat.STATE_DESCRIPTION_KEY",
                percent.toString(),
            )
        }
        info.isClickable = false
        info.isCheckable = false
        if (isEnabled) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
            // Forward and backward actions are offered only when there is a step left in that
            // direction.
            if (model.value < maximum) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            if (model.value > 0f) info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
        }
        val rect = Rect()
        info.getBoundsInScreen(rect)
        // Widens the reported bounds by 10 density-scaled units on each side, both on screen and
        // in the parent.
        val pad = (10f * density).roundToInt()
        rect.left -= pad; rect.right += pad
        info.setBoundsInScreen(rect)
        info.getBoundsInParent(rect)
        rect.left -= pad; rect.right += pad
        info.setBoundsInParent(rect)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean = when (action) {
        AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> {
            // Only an enabled slider with a finite progress argument goes on; semanticProgress may
            // still reject the value with null, and the action then returns false.
            val target = arguments
                ?.takeIf { isEnabled && it.containsKey(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE) }
                ?.getFloat(AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE)
                ?.takeIf { it.isFinite() }
            target?.let(model::semanticProgress)?.also(::requestValue) != null
        }
        AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> isEnabled && model.semanticProgress(model.value + 1f)?.also(::requestValue) != null
        AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> isEnabled && model.semanticProgress(model.value - 1f)?.also(::requestValue) != null
        else -> super.performAccessibilityAction(action, arguments)
    }

    /**
     * Returns false without consuming the key when the slider is disabled or has no listener.
     * Arrows step by delta, negated in RTL for left and right only; if the model has nine ticks, delta
     * is 1 and page is 8 / 10 = 0, coerced to 1. Page keys ignore direction.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val operation = keyCode.sliderKey() ?: return super.onKeyDown(keyCode, event)
        if (!isEnabled || changed == null) return false
        val range = model.range as IntRange
        val step = if (model.rtl) -1 else 1
        val divisions = range.last - range.first
        val delta = divisions.toFloat() / ((model.ticks as FloatArray).size - 1)
        val page = (((model.ticks as FloatArray).size - 1) / 10).coerceIn(1, 10)
        val value = when (operation) {
            DiscreteSliderKey.RIGHT -> model.value + delta * step
            DiscreteSliderKey.UP -> model.value + delta
            DiscreteSliderKey.LEFT -> model.value - delta * step
            DiscreteSliderKey.DOWN -> model.value - delta
            DiscreteSliderKey.HOME -> range.first.toFloat()
            DiscreteSliderKey.END -> range.last.toFloat()
            DiscreteSliderKey.PAGE_UP -> model.value + page * delta
            DiscreteSliderKey.PAGE_DOWN -> model.value - page * delta
        }
        requestValue(value.coerceIn(range.first.toFloat(), range.last.toFloat()))
        return true
    }

    /**
     * Consumes the key up exactly when onKeyDown would have handled the key down.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode.sliderKey() == null) return super.onKeyUp(keyCode, event)
        return isEnabled && changed != null
    }

    /**
     * Rounds and clamps, so 3.6 becomes 4 and 9.2 becomes 8. It calls changed only when the result
     * differs from the rounded current value, and it leaves the model unchanged.
     */
    internal fun requestValue(value: Float) {
        val accepted = value.roundToInt().coerceIn(0, maximum)
        if (accepted != model.value.roundToInt()) changed?.invoke(accepted)
    }

    /**
     * Returns colors in the order active, inactive, thumb, stop. When enabled, the inactive track
     * is the stop color darkened by 18% black; when disabled, it equals the stop color.
     */
    internal fun targetColors(enabled: Boolean): IntArray {
        val stopTarget = if (enabled) {
            palette.secondaryContainer
        } else {
            Color(palette.onSurface).copy(alpha = 0.12f).toArgb()
        }
        val activeTarget = if (enabled) palette.primary else Color(palette.onSurface).copy(alpha = 0.38f).toArgb()
        val inactiveTarget = if (enabled) {
            Color.Black.copy(alpha = 0.18f).compositeOver(Color(stopTarget)).toArgb()
        } else {
            stopTarget
        }
        val thumbTarget = if (!enabled) {
            Color(palette.onSurface).copy(alpha = 0.38f).compositeOver(Color(palette.surface)).toArgb()
        } else {
            palette.primary
        }
        return intArrayOf(activeTarget, inactiveTarget, thumbTarget, stopTarget)
    }

    /**
     * Once closed, changed is null, so requestValue does nothing, keys go unconsumed and
     * accessibility actions find the slider disabled.
     */
    override fun close() {
        changed = null
        tap.cancel()
        drag.reset()
        drag.setEnabled(false)
        isEnabled = false
        isFocusable = false
    }

    private companion object {
        const val ActiveTrack = 0
        const val InactiveTrack = 1
        const val Thumb = 2
        const val StopIndicator = 3

        /**
         * Maps the D-pad, page and home/end key codes to slider operations; null means the view's
         * default handling applies.
         */
        fun Int.sliderKey(): DiscreteSliderKey? = when (this) {
            KeyEvent.KEYCODE_DPAD_LEFT -> DiscreteSliderKey.LEFT
            KeyEvent.KEYCODE_DPAD_RIGHT -> DiscreteSliderKey.RIGHT
            KeyEvent.KEYCODE_DPAD_UP -> DiscreteSliderKey.UP
            KeyEvent.KEYCODE_DPAD_DOWN -> DiscreteSliderKey.DOWN
            KeyEvent.KEYCODE_PAGE_UP -> DiscreteSliderKey.PAGE_UP
            KeyEvent.KEYCODE_PAGE_DOWN -> DiscreteSliderKey.PAGE_DOWN
            KeyEvent.KEYCODE_MOVE_HOME -> DiscreteSliderKey.HOME
            KeyEvent.KEYCODE_MOVE_END -> DiscreteSliderKey.END
            else -> null
        }
    }
}
