/*
 * Draws an animated on/off switch: a fixed 44x26 dp rounded track centered in this view, holding
 * an 18 dp thumb. Four spring values hold the track color, thumb color, thumb offset and press
 * overlay. Each has its own ViewSpringDriver, which redraws the matching child or moves the thumb
 * as the value changes. The inner track view paints its color and the overlay, then lays out the
 * thumb and applies its offset. Callers retarget the internal drivers or call pressed, and close
 * releases all four drivers.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import kotlin.math.min
import kotlin.math.roundToInt
import garravan.ui.animation.SpringValue
import garravan.ui.animation.VectorConverter
import garravan.ui.animation.core.DpToVector
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.view.ViewSpringDriver
import garravan.ui.components.exact
import garravan.ui.graphics.Color
import garravan.ui.graphics.toArgb
import garravan.ui.unit.Dp

class WakeSwitch(context: Context, checked: Boolean, internal var environment: ReverbViewEnvironment) : ViewGroup(context), AutoCloseable {
    /**
     * One paint is shared by the track and thumb draws, and each sets its color right before
     * drawing, so no color carries over between them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG)
    /**
     * The starting color follows the checked state, and the spring animates it in that color's own
     * color space.
     */
    private val track = (if (checked) Color(environment.palette.primary) else Color(environment.palette.surfaceContainerHigh))
        .let { SpringValue(it, Color.VectorConverter(it.colorSpace), SpringSpec<Color>()) }
    private val thumb = (if (checked) Color(environment.palette.onPrimary) else Color(reverbColorWithAlpha(0.84f, environment.palette.onSurfaceVariant)))
        .let { SpringValue(it, Color.VectorConverter(it.colorSpace), SpringSpec<Color>()) }
    /**
     * 18 dp is the full travel: 44 dp track minus 4 dp padding on each side minus the 18 dp thumb.
     * The spring settles once within 0.4 dp of its target.
     */
    private val offset = SpringValue(Dp(if (checked) 18f else 0f), DpToVector, SpringSpec(visibilityThreshold = Dp(0.4f)))
    /**
     * Alpha of the press overlay, 0 at rest and 0.12 while pressed.
     */
    private val overlay = SpringValue(0f, FloatToVector, SpringSpec(visibilityThreshold = 0.01f))
    internal val trackDriver: ViewSpringDriver
    internal val thumbDriver: ViewSpringDriver
    internal val offsetDriver: ViewSpringDriver
    private val overlayDriver: ViewSpringDriver
    internal val trackView: ViewGroup
    private val thumbView: View = object : View(context) {
        override fun onDraw(canvas: Canvas) {
            paint.color = (thumb.motion.value as Color).toArgb()
            // Corner radii of half the width and height turn the square 18 dp thumb into a circle.
            canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), width / 2f, height / 2f, paint)
        }
    }
    init {
        trackView = object : ViewGroup(context) {
            private val clip = Path()

            init {
                setWillNotDraw(false)
                clipToOutline = true
                outlineProvider = object : ViewOutlineProvider() {
                    override fun getOutline(target: View, outline: Outline) {
                        // The radius is 13 dp but never more than half the shorter side. On the
                        // 44x26 dp track, 13 dp is exactly half the height, so the ends are
                        // semicircles.
                        outline.setRoundRect(0, 0, target.width, target.height, min(environment.textDensity.density * 13f, min(target.width, target.height) / 2f))
                    }
                }
                addView(thumbView)
            }

            override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
                // The thumb is inset 4 dp. In RTL it starts at the right edge instead: at density
                // 2, 88 - 8 - 36 gives a left of 44 px.
                var thumbLeft = dp(4)
                if (layoutDirection == LAYOUT_DIRECTION_RTL) {
                    thumbLeft = width - dp(4) - thumbView.measuredWidth
                }
                thumbView.layout(thumbLeft, dp(4), thumbLeft + thumbView.measuredWidth, dp(4) + thumbView.measuredHeight)
                // The offset is applied again after every layout, because its sign depends on the
                // layout direction.
                updateOffset()
                invalidateOutline()
            }

            override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
                thumbView.measure(exact(dp(18)), exact(dp(18)))
                setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
            }

            override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
                super.onSizeChanged(width, height, oldWidth, oldHeight)
                // The same radius rule as the outline, so software and hardware drawing clip to
                // the same shape.
                val radius = min(environment.textDensity.density * 13f, min(width, height) / 2f)
                clip.rewind()
                clip.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), radius, radius, Path.Direction.CW)
            }

            // Software canvases don't apply the outline clip, so clip to the rounded path by hand.
            override fun draw(canvas: Canvas) {
                if (canvas.isHardwareAccelerated) {
                    super.draw(canvas)
                    return
                }
                val save = canvas.save()
                try {
                    canvas.clipPath(clip)
                    super.draw(canvas)
                } finally {
                    canvas.restoreToCount(save)
                }
            }

            override fun onDraw(canvas: Canvas) {
                // The track color is read from the spring on every draw, so invalidating is enough
                // to show the next frame.
                paint.color = (track.motion.value as Color).toArgb()
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
                paint.color = Color(environment.palette.onSurface).copy(alpha = this@WakeSwitch.overlay.alpha).toArgb()
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
            }
        }
        // Each driver invalidates only the child that reads its spring. The duration scale is
        // fetched from the context through a lambda rather than stored once.
        trackDriver = ViewSpringDriver(
            this,
            track,
            { value ->
                trackView.invalidate()
            },
            {
                context.reverbAnimatorDurationScale()
            },
        )
        thumbDriver = ViewSpringDriver(
            this,
            thumb,
            { value ->
                thumbView.invalidate()
            },
            {
                context.reverbAnimatorDurationScale()
            },
        )
        offsetDriver = ViewSpringDriver(
            this,
            offset,
            { updateOffset() },
            {
                context.reverbAnimatorDurationScale()
            },
        )
        overlayDriver = ViewSpringDriver(
            this,
            overlay,
            { overlaySpeed -> trackView.invalidate() },
            {
                context.reverbAnimatorDurationScale()
            },
        )
        addView(trackView)
        // The track and thumb children are hidden from accessibility services.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Centers the track. For example, a 100 px wide view with an 88 px track gives a left of
        // 6.
        val childLeft = ((width - trackView.measuredWidth) / 2f).roundToInt()
        val childTop = ((height - trackView.measuredHeight) / 2f).roundToInt()
        trackView.layout(childLeft, childTop, childLeft + trackView.measuredWidth, childTop + trackView.measuredHeight)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The track is always 44x26 dp. This view takes the spec sizes as given, whatever their
        // mode.
        trackView.measure(exact(dp(44)), exact(dp(26)))
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec))
    }

    fun pressed(pressed: Boolean) {
        // Retargeting animates from the current overlay value, so quick press and release changes
        // blend smoothly.
        overlayDriver.retarget(if (pressed) 0.12f else 0f)
    }

    fun updateOffset() {
        // For example, 18 dp at density 2.625 gives 47.25, which rounds to 47 px. In RTL the value
        // is negated, so the thumb moves left from its right-edge start.
        val px = ((offset.motion.value as Dp).value * environment.textDensity.density).roundToInt()
        thumbView.translationX = if (layoutDirection == LAYOUT_DIRECTION_RTL) -px.toFloat() else px.toFloat()
    }

    /**
     * Rounds to the nearest pixel. For example, 4 dp at density 2.625 gives 10.5, which rounds to
     * 11 px.
     */
    fun dp(value: Int): Int = (value * environment.textDensity.density).roundToInt()

    override fun close() {
        // Closes each of the four drivers in turn.
        trackDriver.close()
        thumbDriver.close()
        offsetDriver.close()
        overlayDriver.close()
    }
}
