/*
 * Four endlessly repeating 0-to-1 animations share one 1750 ms keyframe cycle. Each one holds at 0
 * until its start time, rises with the easing over its span, and then holds at 1 for the rest of
 * the cycle. The start times are staggered so that each tail trails its head.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.infiniteRepeatable
import garravan.ui.animation.core.keyframes

/** Looping head and tail positions of two indeterminate linear tracks over one 1750 ms cycle. */
internal object LinearIndeterminateTracks {
    val easing = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)
    val firstHead: TargetBasedAnimation<Float, AnimationVector1D> = track(0, 1_000)
    val firstTail: TargetBasedAnimation<Float, AnimationVector1D> = track(250, 1_000)
    val secondHead: TargetBasedAnimation<Float, AnimationVector1D> = track(650, 850)
    val secondTail: TargetBasedAnimation<Float, AnimationVector1D> = track(900, 850)

    /**
     * track(650, 850) stays at 0 until 650 ms, reaches 1 at 1500 ms and holds until 1750.
     * track(900, 850) reaches 1 exactly at the end of the cycle.
     */
    fun track(start: Int, span: Int): TargetBasedAnimation<Float, AnimationVector1D> = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(keyframes {
            durationMillis = 1750
            0f at start using easing
            1f at start + span
        }),
        typeConverter = Float.VectorConverter,
        initialValue = 0f,
        targetValue = 1f,
    )
}
