/*
 * Paints a chip background by moving seven state-driven colors through a ViewColorTransition. When
 * the drawable state changes, onStateChange resolves the colors for that state and either animates
 * or snaps the motion to them. Every motion update calls publish, which reports the inks to the
 * owner, updates the ripple color only when it changes, and invalidates the inner surface. The
 * inner drawable draws the fill, the optional grain and the stroke from the motion's current
 * slots. A RippleDrawable wraps that drawable and is exposed as background.
 */
package garravan.ui.controls

import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import androidx.core.graphics.ColorUtils
import kotlin.math.min
import garravan.ui.animation.view.ViewColorTransition
import garravan.ui.components.NativeChip
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.ViewGrain

/**
 * Background for a [NativeChip] that moves fill, stroke, ink and ripple colors between drawable states and
 * reports readable ink colors through [publishInk].
 *
 * @property view view that owns the background.
 * @property motion color motion used by the background drawable.
 * @property fills resting fill colors.
 * @property strokes resting stroke colors.
 * @property inks primary ink colors.
 * @property ripples ripple colors.
 * @property secondaryInks secondary ink colors.
 * @property accentInks accent ink colors.
 * @property underlayColor parent color beneath the surface.
 * @property animateState animates state-color changes when set, otherwise snaps to them.
 * @property radius outer corner radius in pixels.
 * @property strokeWidth resting stroke width in pixels.
 * @property publishInk reports primary, secondary, and accent ink after color changes.
 * @property useFillBounds computes ink against the fill composited over an opaque [underlayColor].
 * @property parentOwnsForeground when set, this surface paints no fill and reports inks unadjusted.
 * @property grain optional grain drawn over the fill.
 * @property grainIntensity grain intensity; a positive value makes ink account for the grain.
 * @property paintFill toggles fill painting.
 */
class StateColorSurface(
    internal val view: NativeChip,
    fills: ColorStateList,
    strokes: ColorStateList,
    inks: ColorStateList,
    ripples: ColorStateList,
    radius: Float,
    strokeWidth: Float,
    secondaryInks: ColorStateList,
    accentInks: ColorStateList,
    underlayColor: Int,
    private val animateState: Boolean,
    private val publishInk: (Int, Int, Int) -> Unit,
) : AutoCloseable {
    init {
        // A negative or non-finite radius or stroke width throws IllegalArgumentException before
        // any drawable is built.
        require(radius.isFinite() && radius >= 0f && strokeWidth.isFinite() && strokeWidth >= 0f)
        // Focused stroke scale.
        require(2f.isFinite())
    }

    /**
     * Assigning any of these does not call colors() or publish, so a new list only takes effect at
     * the next drawable state change. The exception is underlayColor, which the fill-bounds branch
     * of publish reads directly.
     */
    var fills: ColorStateList = fills
    var strokes: ColorStateList = strokes
    var inks: ColorStateList = inks
    var ripples: ColorStateList = ripples
    var secondaryInks: ColorStateList = secondaryInks
    var accentInks: ColorStateList = accentInks
    var underlayColor: Int = underlayColor
    var radius: Float = radius
    var strokeWidth: Float = strokeWidth
    var useFillBounds: Boolean = false
    var parentOwnsForeground: Boolean = false

    /** Installed grain, or `null` when this surface does not use grain. */
    var grain: ViewGrain? = null
    var grainIntensity: Float = 0f
    var paintFill: Boolean = true

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Starts from the colors for the view's current drawable state, and calls publish on every
     * color update.
     */
    val motion = ViewColorTransition(view, colors(view.drawableState), { publish() }, null)
    private val surface = object : Drawable() {
        private var opacity = 0xff

        override fun draw(canvas: Canvas) {
            // The radius is clamped to half the shorter side, so the ends never overlap. For
            // example, 100×40 bounds with a radius of 50 draw with 20.
            val effectiveRadius = min(radius, min(bounds.width(), bounds.height()) / 2f)
            paint.style = Paint.Style.FILL
            paint.color = motion.color(0)
            // Scales the motion color's alpha by the drawable opacity, adding 127 to round. For
            // example, alpha 200 at opacity 128 gives 25727 / 255 = 100.
            paint.alpha = (paint.alpha * opacity + 127) / 255
            if (paintFill) {
                canvas.drawRoundRect(
                    bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(),
                    effectiveRadius, effectiveRadius, paint,
                )
                // Grain is drawn only over a painted fill, with the same clamped radius and the
                // fill's scaled alpha.
                grain?.draw(
                    canvas, bounds.left.toFloat(), bounds.top.toFloat(), bounds.right.toFloat(), bounds.bottom.toFloat(),
                    effectiveRadius, paint.alpha,
                )
            }
            paint.style = Paint.Style.STROKE
            paint.color = motion.color(1)
            paint.alpha = (paint.alpha * opacity + 127) / 255
            // Only an enabled, focused state doubles the stroke. A disabled view keeps the resting
            // width even when it has focus.
            val interaction = when {
                android.R.attr.state_enabled !in state -> 1f
                android.R.attr.state_focused in state -> 2f
                else -> 1f
            }
            paint.strokeWidth = strokeWidth * interaction
            // Insetting by half the stroke keeps the stroke inside bounds. For example, a 1.5px
            // stroke that is focused becomes 3px and is inset by 1.5px.
            val inset = paint.strokeWidth / 2f
            // A fully transparent stroke is skipped rather than drawn.
            if (paint.alpha != 0) {
                canvas.drawRoundRect(
                    bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset,
                    effectiveRadius, effectiveRadius, paint,
                )
            }
        }

        override fun setAlpha(alpha: Int) {
            opacity = alpha.coerceIn(0, 255)
            invalidateSelf()
        }

        override fun setColorFilter(colorFilter: ColorFilter?) {
            paint.colorFilter = colorFilter
            invalidateSelf()
        }

        override fun getOpacity() = PixelFormat.TRANSLUCENT

        override fun getOutline(outline: Outline) {
            // Uses radius as set, without the half-side clamp that draw applies.
            outline.setRoundRect(bounds, radius)
        }

        override fun isStateful() = true

        override fun onStateChange(state: IntArray): Boolean {
            // ready is false until its initializer runs, so states applied while the ripple
            // wrapper is being constructed do not touch the motion. The method always returns
            // true, which tells the framework the drawable changed.
            if (ready) {
                if (animateState) {
                    motion.retarget(*colors(state))
                } else {
                    motion.snap(*colors(state))
                }
            }
            return true
        }
    }

    /**
     * The ripple starts with slot 3 of the initial colors. The white mask only provides the
     * ripple's shape, and its corner radius is fixed at construction.
     */
    val background = object : RippleDrawable(
        ColorStateList.valueOf(motion.color(3)),
        surface,
        GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = radius
        },
    ) {
        // Returning no constant state and mutating in place keeps this instance from being
        // recreated through a constant state; it is a single object bound to this surface's
        // fields.
        override fun getConstantState(): ConstantState? = null
        override fun mutate(): Drawable = this
    }

    /**
     * Records the last ripple color applied, so publish calls setColor only when that color
     * changes.
     */
    internal var publishedRippleColor = motion.color(3)
    internal val ready = true

    init {
        // Syncs the surface with the view's state, then publishes once, so the owner receives inks
        // right after construction.
        surface.state = view.drawableState
        publish()
    }

    // Slots: fill, stroke, ink, ripple, secondary ink, accent ink, underlay.
    internal fun colors(states: IntArray) = intArrayOf(
        if (parentOwnsForeground) Color.TRANSPARENT else fills.getColorForState(states, fills.defaultColor),
        strokes.getColorForState(states, strokes.defaultColor),
        inks.getColorForState(states, inks.defaultColor),
        ripples.getColorForState(states, ripples.defaultColor),
        secondaryInks.getColorForState(states, secondaryInks.defaultColor),
        accentInks.getColorForState(states, accentInks.defaultColor),
        underlayColor,
    )

    fun publish() {
        // Adjusts an opaque ink over an opaque underlay so it stays readable on grain or while colors animate.
        fun readable(color: Int): Int {
            // Inks go out unadjusted when the parent owns the foreground, when the ink is
            // translucent, or when the animated underlay in slot 6 is translucent.
            if (parentOwnsForeground || color ushr 24 != 0xff || motion.color(6) ushr 24 != 0xff) {
                return color
            }
            // With grain the ink is matched against the grain's range over the fill composited
            // onto the underlay. grain must be installed whenever grainIntensity is positive, or
            // checkNotNull throws IllegalStateException.
            if (grainIntensity > 0f && paintFill) {
                val fill = motion.color(0)
                val pixels = ColorUtils.compositeColors(fill, motion.color(6))
                return Matrix.textSurfaceForeground(
                    color,
                    checkNotNull(grain).grain.surfaceRange(pixels, fill ushr 24),
                )
            }
            // Outside an animation the ink passes through unchanged. Only mid-transition fills get
            // the selectionForeground adjustment.
            if (!motion.isInterpolating()) return color
            return selectionForeground(motion.color(0), motion.color(6), color, color)
        }

        val accentInk = motion.color(5)
        // This branch runs only for an enabled view with fill bounds on, a surface that owns its
        // foreground, and an opaque underlayColor field.
        if (useFillBounds && !parentOwnsForeground && view.isEnabled && underlayColor ushr 24 == 0xff) {
            val underlay = Matrix.textSurfaceRange(underlayColor)
            val fill = motion.color(0)
            val composite = ColorUtils.compositeColors(fill, underlayColor)
            val labelRange = if (grainIntensity > 0f) {
                checkNotNull(grain).grain.surfaceRange(composite, fill ushr 24)
            } else {
                Matrix.textSurfaceRange(composite)
            }
            val ripple = motion.color(3)
            val primary = motion.color(2)
            // The Long packs a ripple alpha in its high 32 bits and an ink color in its low 32
            // bits. A translucent ink keeps its color and the ripple's own alpha. The primary ink
            // is measured against the bare underlay, and the secondary against the fill composite.
            val primaryRange = if (primary ushr 24 == 0xff) {
                Matrix.textSurfaceForegroundWithIndication(underlay, primary, ripple)
            } else {
                (ripple ushr 24).toLong() shl 32 or (primary.toLong() and 0xffff_ffffL)
            }
            val secondary = motion.color(4)
            val secondaryRange = if (secondary ushr 24 == 0xff) {
                Matrix.textSurfaceForegroundWithIndication(labelRange, secondary, ripple)
            } else {
                (ripple ushr 24).toLong() shl 32 or (secondary.toLong() and 0xffff_ffffL)
            }
            // Takes the lower of the two alphas. For example, 0x1F and 0x29 give 0x1F.
            val activeRange = minOf((primaryRange ushr 32).toInt(), (secondaryRange ushr 32).toInt())
            publishInk(primaryRange.toInt(), secondaryRange.toInt(), accentInk)
            // Keeps the ripple's RGB and replaces its alpha. For example, ripple 0x52FFFFFF with
            // active alpha 0x1F becomes 0x1FFFFFFF.
            val indicationColor = ripple and 0x00ff_ffff or (activeRange shl 24)
            if (publishedRippleColor != indicationColor) {
                publishedRippleColor = indicationColor
                background.setColor(ColorStateList.valueOf(indicationColor))
            }
        } else {
            publishInk(
                readable(motion.color(2)),
                readable(motion.color(4)),
                accentInk,
            )
            // When the parent owns the foreground, the ripple keeps the last color that was
            // applied.
            if (!parentOwnsForeground) {
                val ripple = motion.color(3)
                if (publishedRippleColor != ripple) {
                    publishedRippleColor = ripple
                    background.setColor(ColorStateList.valueOf(ripple))
                }
            }
        }
        // The inner surface redraws from the motion's current slots. The ripple wrapper is not
        // invalidated here.
        surface.invalidateSelf()
    }

    /** Releases the color motion. */
    override fun close() {
        // Only the motion is released. The background and its ripple stay attached to whatever
        // holds them.
        motion.close()
    }
}
