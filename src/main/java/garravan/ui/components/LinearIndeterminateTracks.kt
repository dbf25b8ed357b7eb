/*
 * Builds four 0-to-1 tracks on one shared 1,750 ms cycle. Each track stays at 0 until its delay,
 * eases up over its duration, then holds 1 until the cycle ends.
 */
package garravan.ui.components

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.infiniteRepeatable
import garravan.ui.animation.core.keyframes

object LinearIndeterminateTracks {
    /**
     * This must stay declared above the tracks, because object properties initialize in order and
     * track reads it.
     */
    val easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
    val firstHead = track(0, 1000)
    val firstTail = track(250, 1000)
    val secondHead = track(650, 850)
    val secondTail = track(900, 850)

    fun track(delay: Int, duration: Int): TargetBasedAnimation<Float, AnimationVector1D> {
        val spec = infiniteRepeatable<Float>(
            animation = keyframes {
                durationMillis = 1750
                0f at delay using easing
                1f at delay + duration
            },
        )
        return TargetBasedAnimation(spec, typeConverter = Float.VectorConverter, initialValue = 0f, targetValue = 1f)
    }
}
