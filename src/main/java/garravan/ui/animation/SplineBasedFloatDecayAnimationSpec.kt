/*
 * A decay that moves like an Android fling: its distance and duration follow the scroller's
 * deceleration law for the screen density (scroll friction 0.015, earth gravity, 160 dpi per
 * density unit), and its progress along the way follows AndroidFlingSpline. flingInfo gives the
 * unsigned distance and the duration in milliseconds for a starting velocity in px/s.
 */
package garravan.ui.animation

import garravan.ui.animation.core.FloatDecayAnimationSpec
import garravan.ui.unit.Density
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sign

/**
 * Each public call builds a fresh FlingInfo from initialVelocity, so every result depends only on
 * the starting velocity and the play time; initialValue is only added as an offset.
 */
class SplineBasedFloatDecayAnimationSpec(density: Density) : FloatDecayAnimationSpec {
    class FlingInfo(val initialVelocity: Float, val distance: Float, val duration: Long) {
        fun position(timeMillis: Long): Float {
            // With no duration the fraction is 1, so the fling sits at its full distance; times
            // past the duration are clamped to 1 the same way.
            val fraction = if (duration > 0) timeMillis.toFloat() / duration else 1f
            return distance * sign(initialVelocity) * AndroidFlingSpline.distanceCoefficient(fraction.coerceIn(0f, 1f))
        }

        fun velocity(timeMillis: Long): Float {
            val fraction = if (duration > 0) timeMillis.toFloat() / duration else 1f
            // The spline slope is distance per unit of time fraction; dividing by the duration in
            // milliseconds and multiplying by 1000 gives px/s. At fraction 1 the slope is 0.
            return AndroidFlingSpline.velocityCoefficient(fraction.coerceIn(0f, 1f)) * sign(initialVelocity) *
                distance / duration * 1000f
        }
    }

    /**
     * Earth gravity in m/s², turned into inches by 39.37 and into pixels by density × 160 dpi,
     * then scaled by 0.84.
     */
    private val physicalCoefficient = 9.80665f * 39.37f * density.density * 160f * 0.84f
    private val friction = 0.015f

    private fun deceleration(velocity: Float) = ln(0.35f * abs(velocity) / (friction * physicalCoefficient).toDouble())

    fun flingInfo(velocity: Float): FlingInfo {
        if (velocity == 0f) return FlingInfo(velocity, 0f, 0L)
        val l = deceleration(velocity)
        // DecelerationRate is about 2.358, so both exponents divide by about 1.358. When l is 0,
        // the fling lasts 1000 ms and covers friction × physicalCoefficient pixels.
        val durationMillis = (1000.0 * exp(l / (DecelerationRate - 1.0))).toLong()
        val distance = friction * physicalCoefficient * exp(DecelerationRate / (DecelerationRate - 1.0) * l)
        return FlingInfo(velocity, distance.toFloat(), durationMillis)
    }

    override val absVelocityThreshold: Float get() = 0f

    /**
     * Play time is truncated to whole milliseconds before sampling.
     */
    override fun getValueFromNanos(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float =
        initialValue + flingInfo(initialVelocity).position(playTimeNanos / 1_000_000L)

    override fun getVelocityFromNanos(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float =
        flingInfo(initialVelocity).velocity(playTimeNanos / 1_000_000L)

    fun getVelocityFromNanos(initialVelocity: Float, playTimeNanos: Long): Float =
        getVelocityFromNanos(playTimeNanos, 0f, initialVelocity)

    override fun getDurationNanos(initialValue: Float, initialVelocity: Float): Long =
        flingInfo(initialVelocity).duration * 1_000_000L

    override fun getTargetValue(initialValue: Float, initialVelocity: Float): Float =
        initialValue + flingInfo(initialVelocity).distance * sign(initialVelocity)

    private companion object {
        val DecelerationRate = ln(0.78) / ln(0.9)
    }
}
