/*
 * Defines three endless animations that all repeat every 6000 ms, so values sampled at the same
 * play time stay in step.
 */
package app.garravan.reverb.nativeui

import garravan.ui.animation.core.CubicBezierEasing
import garravan.ui.animation.core.LinearEasing
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.VectorConverter
import garravan.ui.animation.core.infiniteRepeatable
import garravan.ui.animation.core.keyframes
import garravan.ui.animation.core.tween

object IncidentLoadingMotion {
    /**
     * Turns at a steady rate through 1080 degrees, three full turns, in each cycle.
     */
    val global = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 6000,
                easing = LinearEasing
            )
        ),
        typeConverter = Float.Companion.VectorConverter,
        initialValue = 0f,
        targetValue = 1080f
    )
    /**
     * Moves a quarter turn at 300, 1800, 3300 and 4800 ms, each move taking 300 ms and followed by
     * a 1200 ms hold, and reaches 360 at the end of the cycle.
     */
    val additional = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6000
                90f at 300 using CubicBezierEasing(0.05F, 0.7F, 0.1F, 1.0F)
                90f at 1500
                180f at 1800
                180f at 3000
                270f at 3300
                270f at 4500
                360f at 4800
                360f at 6000
            }
        ),
        typeConverter = Float.Companion.VectorConverter,
        initialValue = 0f,
        targetValue = 360f
    )
    /**
     * Rises from 0.1 to 0.87 by 3000 ms, then falls back to 0.1 by 6000 ms, so each repeat starts
     * where the last one ended.
     */
    val progress = TargetBasedAnimation(
        animationSpec = infiniteRepeatable(
            animation = keyframes {
                durationMillis = 6000
                0.87f at 3000 using CubicBezierEasing(0.2F, 0.0F, 0.0F, 1.0F)
                0.1f at 6000
            }
        ),
        typeConverter = Float.Companion.VectorConverter,
        initialValue = 0.1f,
        targetValue = 0.87f
    )
}
