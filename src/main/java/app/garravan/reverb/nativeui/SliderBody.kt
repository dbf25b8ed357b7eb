/*
 * Draws a discrete compression-level slider as an Android View and turns taps, horizontal drags,
 * hardware keys and accessibility actions into level requests. Each input path funnels into
 * requestLevel, which rounds the value, clamps it to 0..8 and calls the onLevelRequested callback
 * only when the whole level differs from the model's current one. onMeasure rebuilds the geometry
 * from width, density, model fraction, drag state and layout direction, and onDraw paints from
 * that cached geometry. The drag sink flips the dragging flag and requests a new layout so the
 * thumb is measured again. close() drops the callback and disables input.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.accessibility.AccessibilityNodeInfo
import androidx.core.graphics.withTranslation
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import app.garravan.reverb.NativeDragAxis
import app.garravan.reverb.NativeDragPhaseNode
import app.garravan.reverb.NativeDragPointerRouter
import app.garravan.reverb.NativeDragSink
import garravan.ui.input.phase.NativeViewPhasePointerNode
import app.garravan.reverb.R
import garravan.ui.components.NativeDiscreteSliderStyle
import garravan.ui.components.measure
import garravan.ui.geometry.Offset
import garravan.ui.graphics.Color
import garravan.ui.graphics.compositeOver
import garravan.ui.graphics.toArgb
import garravan.ui.unit.Velocity
import garravan.ui.unit.lerp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The compression slider has the discrete slider's geometry; the handle narrows while dragging.
 */
private fun measure(widthPx: Int, density: Float, value: Float, dragging: Boolean, rtl: Boolean): CompressionSliderGeometry =
    measure(widthPx, density, value, dragging, rtl, NativeDiscreteSliderStyle()).let {
        // Copies every field of the discrete slider's measured geometry into this slider's own
        // geometry type.
        CompressionSliderGeometry(
            it.width, it.outerHeight, it.visualTop, it.thumbWidth, it.thumbHeight,
            it.thumbX, it.thumbY, it.trackX, it.trackY, it.trackWidth, it.trackHeight,
        )
    }

/**
 * Works with CompressionSliderModel for value and hit mapping. It reports chosen levels outward
 * through onLevelRequested rather than deciding them itself.
 */
internal class SliderBody(
    context: Context,
    initialLevel: Int,
    enabled: Boolean,
    initialEnvironment: ReverbViewEnvironment,
    minimumTouchWidth: (Float) -> Float,
    private var onLevelRequested: ((Int) -> Unit)?,
) : View(context), AutoCloseable {
    /**
     * The same model is shared with the tap node and the drag sink. onMeasure keeps its width,
     * thumb width and rtl fields current.
     */
    internal val model = CompressionSliderModel(initialLevel)
    private val configuration = ViewConfiguration.get(context)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    private val path = Path()
    private val radii = FloatArray(8)
    /**
     * Placeholder geometry for width 0, left-to-right and not dragging. The first onMeasure
     * replaces it.
     */
    private var geometry = measure(
        0,
        initialEnvironment.textDensity.density,
        model.fraction,
        false,
        false,
    )
    /**
     * Set and cleared only by SliderDragSink. It feeds both measure and the drag router's dragging
     * lambda.
     */
    private var dragging = false
    var environment: ReverbViewEnvironment = initialEnvironment

    internal val tap = SliderTapNode(
        this,
        model,
        { isEnabled },
        { environment.textDensity.density },
        ::requestLevel,
    )

    /**
     * Touch slop and maximum fling velocity are read through lambdas from ViewConfiguration each
     * time the router asks, not fixed at construction.
     */
    internal val drag = NativeDragPointerRouter(
        NativeDragAxis.HORIZONTAL,
        { configuration.scaledTouchSlop.toFloat() },
        { configuration.scaledMaximumFlingVelocity.toFloat() },
        { dragging },
        SliderDragSink(this),
        minimumTouchWidth,
    )

    val nodes: List<NativeViewPhasePointerNode> = listOf(
        tap,
        NativeDragPhaseNode(
            this,
            drag,
        ),
    )

    init {
        setDefaultFocusHighlightEnabled(false)
        setEnabled(enabled)
        isFocusable = enabled
        isClickable = false
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        ViewCompat.setScreenReaderFocusable(this, true)
        contentDescription = context.getString(R.string.compression_level)
        // Force dark is turned off on API 29 and later because every colour comes from the
        // environment palette.
        if (Build.VERSION.SDK_INT >= 29) setForceDarkAllowed(false)
        // The drag router's enabled state starts out matching the view's own.
        drag.setEnabled(enabled)
    }

    /**
     * Clearing the callback first makes any later requestLevel a no-op, and the key and
     * accessibility paths check it too.
     */
    override fun close() {
        onLevelRequested = null
        tap.cancel()
        drag.reset()
        drag.setEnabled(false)
        isEnabled = false
        isFocusable = false
    }

    /**
     * Any tap or drag still in progress is dropped so no gesture state outlives the window.
     */
    override fun onDetachedFromWindow() {
        tap.cancel()
        drag.reset()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // A layoutDirection of 1 is RTL. Because the drag state is passed in, starting or ending a
        // drag changes the thumb only after a new layout.
        geometry = measure(width, environment.textDensity.density, model.fraction, dragging, layoutDirection == 1)
        model.width = width
        model.thumbWidth = geometry.thumbWidth
        model.rtl = layoutDirection == 1
        val measuredWidth = resolveSize(width, widthMeasureSpec)
        // Height is the taller of thumb and track, resolved against the parent's spec.
        val measuredHeight = resolveSize(max(geometry.thumbHeight, geometry.trackHeight), heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    override fun onDraw(canvas: Canvas) {
        val current = geometry
        val palette = environment.palette
        // When disabled, onSurface is shown at 38% alpha for the active track and 12% for the
        // inactive one. The thumb is composited over surface so it stays opaque.
        val activeTrackColor =
            if (isEnabled) palette.primary else Color(palette.onSurface).copy(alpha = .38f).toArgb()
        val inactiveTrackColor =
            if (isEnabled) palette.secondaryContainer
            else Color(palette.onSurface).copy(alpha = .12f).toArgb()
        val thumbColor =
            if (isEnabled) palette.primary
            else Color(palette.onSurface).copy(alpha = .38f).compositeOver(Color(palette.surface)).toArgb()
        // Moves the origin to the track's top-left. visualTop is subtracted so the track and thumb
        // share one vertical reference.
        canvas.withTranslation(current.trackX.toFloat(), (current.trackY - current.visualTop).toFloat()) {
            val density = environment.textDensity.density
            val width = current.trackWidth.toFloat()
            val height = current.trackHeight.toFloat()
            val centre = height / 2f
            // Dividing and multiplying by density cancel out, so endRadius equals half the track
            // height.
            val endRadius = centre / density * density
            val markRadius = 2f * density
            val thumbWidth = current.thumbWidth.toFloat()
            // The gap is 6 dp plus half the thumb width. For example, density 2 and thumbWidth 8
            // give 12 + 4 = 16 px.
            val gap = 6f * density + thumbWidth / density * density / 2f
            val fraction = model.fraction
            // At the extremes the active end sits on the track edge. Otherwise it is inset by
            // endRadius: width 200, endRadius 8 and fraction 0.5 give 184 × 0.5 + 8 = 100.
            val activeEnd =
                if (fraction == 0f || fraction == 1f) {
                    fraction * width
                } else {
                    (width - endRadius * 2f) * fraction + endRadius
                }
            val rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
            // Draw inactive first, stopping clear of the thumb.
            if (activeEnd < width - gap - endRadius) {
                val inactiveStart = activeEnd + gap
                shape(
                    canvas = this,
                    left = if (rtl) 0f else inactiveStart,
                    width = width - inactiveStart,
                    height = height,
                    start = if (rtl) endRadius else markRadius,
                    end = if (rtl) markRadius else endRadius,
                    color = inactiveTrackColor,
                )
                paint.color = activeTrackColor
                drawCircle(if (rtl) endRadius else width - endRadius, centre, markRadius, paint)
            }
            // Active from the physical start up to the gap before the thumb.
            val activeWidth = activeEnd - gap
            val activeStartRadius = if (rtl) markRadius else endRadius
            val activeEndRadius = if (rtl) endRadius else markRadius
            // Segments shorter than their own start radius are skipped rather than drawn as a
            // distorted shape.
            if (activeWidth > activeStartRadius) {
                shape(
                    canvas = this,
                    left = if (rtl) width - activeWidth else 0f,
                    width = activeWidth,
                    height = height,
                    start = activeStartRadius,
                    end = activeEndRadius,
                    color = activeTrackColor,
                )
            }
            // Tick marks, skipped where the gap around the thumb covers them.
            repeat(8) { index ->
                val tick = lerp(endRadius, width - endRadius, index / 8f)
                // Ticks from the active end's edge to just past the thumb gap are hidden.
                if (tick in activeWidth..(activeEnd + gap)) return@repeat
                // Colours are swapped so a tick on the active segment uses the inactive colour,
                // and the reverse, keeping it visible.
                paint.color = if (tick in 0f..activeWidth) inactiveTrackColor else activeTrackColor
                // Tick positions are mirrored in RTL.
                drawCircle(if (rtl) width - tick else tick, centre, markRadius, paint)
            }
        }
        paint.color = thumbColor
        // Drawn outside the translation in view coordinates. A corner radius of half the smaller
        // side gives a pill or circle.
        canvas.drawRoundRect(
            current.thumbX.toFloat(),
            (current.thumbY - current.visualTop).toFloat(),
            (current.thumbX + current.thumbWidth).toFloat(),
            (current.thumbY + current.thumbHeight - current.visualTop).toFloat(),
            min(current.thumbWidth, current.thumbHeight) / 2f,
            min(current.thumbWidth, current.thumbHeight) / 2f,
            paint,
        )
    }

    override fun onRtlPropertiesChanged(layoutDirection: Int) {
        super.onRtlPropertiesChanged(layoutDirection)
        // The geometry depends on direction, so the view is laid out and drawn again.
        model.rtl = layoutDirection == View.LAYOUT_DIRECTION_RTL
        requestLayout()
        invalidate()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys that are not slider keys go to View. Slider keys are refused when the view is
        // disabled or closed.
        val key = keyCode.sliderKey() ?: return super.onKeyDown(keyCode, event)
        if (!isEnabled || onLevelRequested == null) return false
        // step is the range span divided by tick intervals. If ticks had 9 entries over 0..8, step
        // would be 1.
        val intervals = model.ticks.size - 1
        val step = (model.range.last - model.range.first).toFloat() / intervals
        // In RTL the left and right arrow keys are mirrored, so RIGHT lowers the value. UP, DOWN,
        // HOME, END and the page keys are not mirrored.
        val delta = if (model.rtl) -1 else 1
        val next = when (key) {
            CompressionSliderKey.RIGHT -> model.value + delta * step
            CompressionSliderKey.UP -> model.value + step
            CompressionSliderKey.LEFT -> model.value - delta * step
            CompressionSliderKey.DOWN -> model.value - step
            CompressionSliderKey.HOME -> model.range.first.toFloat()
            CompressionSliderKey.END -> model.range.last.toFloat()
            // A page move is a tenth of the intervals, clamped to 1..10. With 8 intervals, 8 / 10
            // = 0, so it becomes 1 step.
            CompressionSliderKey.PAGE_UP -> model.value + (intervals / 10).coerceIn(1, 10) * step
            CompressionSliderKey.PAGE_DOWN -> model.value - (intervals / 10).coerceIn(1, 10) * step
        }.coerceIn(model.range.first.toFloat(), model.range.last.toFloat())
        requestLevel(next)
        return true
    }

    /**
     * Key-up is consumed for slider keys under the same conditions as onKeyDown, keeping each
     * press and release pair together.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean =
        if (keyCode.sliderKey() == null) {
            super.onKeyUp(keyCode, event)
        } else {
            isEnabled && onLevelRequested != null
        }

    override fun onInitializeAccessibilityNodeInfo(info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(info)
        // Reporting the class as SeekBar lets accessibility services treat the view as an
        // adjustable range.
        info.className = android.widget.SeekBar::class.java.name
        // The range is fixed at 0 to 8, matching requestLevel's clamp.
        info.rangeInfo = AccessibilityNodeInfo.RangeInfo.obtain(
            AccessibilityNodeInfo.RangeInfo.RANGE_TYPE_FLOAT,
            0f,
            8f,
            model.value,
        )
        // Rounds to two decimals: 3.456 becomes 346, then 3.46.
        AccessibilityNodeInfoCompat.wrap(info).stateDescription =
            ((model.value * 100f).roundToInt() / 100f).toString()
        info.isClickable = false
        info.isCheckable = false
        if (isEnabled) {
            info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS)
            // Scroll actions are offered only when the value can still move in that direction.
            if (model.value < 8f) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_FORWARD)
            }
            if (model.value > 0f) {
                info.addAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_SCROLL_BACKWARD)
            }
        }
        // Both screen and parent bounds are widened by 10 dp on each side. At density 3 that is 30
        // px.
        val bounds = Rect()
        info.getBoundsInScreen(bounds)
        val expansion = (10f * environment.textDensity.density).roundToInt()
        bounds.left -= expansion
        bounds.right += expansion
        info.setBoundsInScreen(bounds)
        info.getBoundsInParent(bounds)
        bounds.left -= expansion
        bounds.right += expansion
        info.setBoundsInParent(bounds)
    }

    override fun performAccessibilityAction(action: Int, arguments: Bundle?): Boolean {
        return when (action) {
            AccessibilityNodeInfo.AccessibilityAction.ACTION_SET_PROGRESS.id -> {
                // The action fails when the view is disabled or the progress argument is missing.
                if (!isEnabled || arguments == null ||
                    !arguments.containsKey(
                        AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE,
                    )
                ) {
                    return false
                }
                val progress = arguments.getFloat(
                    AccessibilityNodeInfo.ACTION_ARGUMENT_PROGRESS_VALUE,
                )
                // Non-finite progress is rejected. A null from semanticProgress also makes the
                // action return false.
                if (!progress.isFinite()) return false
                model.semanticProgress(progress)?.let(::requestLevel) != null
            }
            // Forward and backward scrolls move one whole level through the same semantic mapping.
            AccessibilityNodeInfo.ACTION_SCROLL_FORWARD -> {
                if (!isEnabled) return false
                model.semanticProgress(model.value + 1f)?.let(::requestLevel) != null
            }
            AccessibilityNodeInfo.ACTION_SCROLL_BACKWARD -> {
                if (!isEnabled) return false
                model.semanticProgress(model.value - 1f)?.let(::requestLevel) != null
            }
            else -> super.performAccessibilityAction(action, arguments)
        }
    }

    /**
     * roundToInt sends ties upward, so 3.5 becomes 4, and 9.2 rounds to 9 and is then clamped to
     * 8. Nothing is reported when the rounded level is already current.
     */
    private fun requestLevel(value: Float) {
        val next = value.roundToInt().coerceIn(0, 8)
        if (next == model.value.roundToInt()) return
        onLevelRequested?.invoke(next)
    }

    /**
     * Fills a rounded rectangle whose left corners use start and right corners use end. It reuses
     * the shared path and radii arrays on every draw.
     */
    private fun shape(
        canvas: Canvas,
        left: Float,
        width: Float,
        height: Float,
        start: Float,
        end: Float,
        color: Int,
    ) {
        // The radii entries come in x,y pairs in the order top-left, top-right, bottom-right,
        // bottom-left.
        radii[0] = start
        radii[1] = start
        radii[2] = end
        radii[3] = end
        radii[4] = end
        radii[5] = end
        radii[6] = start
        radii[7] = start
        path.rewind()
        path.addRoundRect(
            left,
            0f,
            left + width,
            height,
            radii,
            Path.Direction.CCW,
        )
        paint.color = color
        canvas.drawPath(path, paint)
    }

    /**
     * Connects router callbacks to the owner's drag state. Early returns skip a redundant layout
     * when the state is already set.
     */
    private class SliderDragSink(
        private val owner: SliderBody,
    ) : NativeDragSink {
        override fun start(position: Offset) {
            if (owner.dragging) return
            owner.dragging = true
            owner.requestLayout()
            owner.invalidate()
        }

        override fun delta(delta: Offset) {
            val model = owner.model
            // x is negated in RTL so dragging towards the start lowers the level. A non-null
            // result from dispatch becomes a level request.
            model.dispatch(if (model.rtl) -delta.x else delta.x)?.let { owner.requestLevel(it.toFloat()) }
        }

        override fun cancel() {
            if (!owner.dragging) return
            owner.dragging = false
            owner.requestLayout()
            owner.invalidate()
        }

        /**
         * The velocity is ignored. Releasing only ends the dragging state and does not fling.
         */
        override fun stop(velocity: Velocity) {
            if (!owner.dragging) return
            owner.dragging = false
            owner.requestLayout()
            owner.invalidate()
        }
    }
}

/**
 * Maps D-pad, Home/End and Page keys to slider keys. Any other code yields null, and the caller
 * falls back to View.
 */
private fun Int.sliderKey(): CompressionSliderKey? = when (this) {
    KeyEvent.KEYCODE_DPAD_LEFT -> CompressionSliderKey.LEFT
    KeyEvent.KEYCODE_DPAD_RIGHT -> CompressionSliderKey.RIGHT
    KeyEvent.KEYCODE_DPAD_UP -> CompressionSliderKey.UP
    KeyEvent.KEYCODE_DPAD_DOWN -> CompressionSliderKey.DOWN
    KeyEvent.KEYCODE_MOVE_HOME -> CompressionSliderKey.HOME
    KeyEvent.KEYCODE_MOVE_END -> CompressionSliderKey.END
    KeyEvent.KEYCODE_PAGE_UP -> CompressionSliderKey.PAGE_UP
    KeyEvent.KEYCODE_PAGE_DOWN -> CompressionSliderKey.PAGE_DOWN
    else -> null
}
