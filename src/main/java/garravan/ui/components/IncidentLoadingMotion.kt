/*
 * Defines three endlessly repeating float animations that share a 6,000 ms cycle, so a loading
 * indicator can sample all three at a common play time.
 */
package garravan.ui.components

import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.animation.core.LinearEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.infiniteRepeatable
import garravan.ui.animation.core.keyframes
import garravan.ui.animation.core.tween

object IncidentLoadingMotion {
    /**
     * Runs linearly from 0 to 1,080 each cycle, so it advances 0.18 per millisecond and jumps back
     * to 0 on each repeat.
     */
    val global = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(tween(durationMillis = 6_000, easing = LinearEasing)),
        typeConverter = Float.VectorConverter,
        initialValue = 0f,
        targetValue = 1_080f,
    )
    val additional = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = 6_000
                0f at 0 using LinearEasing
                360f at 6_000
            },
        ),
        typeConverter = Float.VectorConverter,
        initialValue = 0f,
        targetValue = 360f,
    )
    /**
     * Starts at 0.10, reaches 0.87 at 3,000 ms and returns to 0.10 at 6,000 ms, so each repeat
     * begins where the previous one ended.
     */
    val progress = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(
            keyframes {
                durationMillis = 6_000
                0.87f at 3_000 using CubicBezierEasing(0.2f, 0f, 0f, 1f)
                0.10f at 6_000
            },
        ),
        typeConverter = Float.VectorConverter,
        initialValue = 0.10f,
        targetValue = 0.87f,
    )
}
