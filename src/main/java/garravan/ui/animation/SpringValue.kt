/*
 * Wraps AnimatedValue as an open/closed progress from 0 to 1, read through alpha. One constructor
 * takes the caller's converter and spring spec. The float constructor uses FloatToVector with a
 * 160 ms tween.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationVector
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.TwoWayConverter
import garravan.ui.animation.core.tween

@Suppress("UNCHECKED_CAST")
internal class SpringValue {
    val motion: AnimatedValue<Any?, AnimationVector>

    constructor(
        value: Any?,
        converter: TwoWayConverter<*, *>,
        spec: SpringSpec<*>,
        zero: () -> AnimationVector = { (converter as TwoWayConverter<Any?, AnimationVector>).convertToVector(value).newVector() },
    ) {
        motion = AnimatedValue(
            initialValue = value,
            typeConverter = converter as TwoWayConverter<Any?, AnimationVector>,
            animationSpec = spec as SpringSpec<Any?>,
            initialVelocity = zero
        )
    }

    constructor(value: Float) {
        motion = AnimatedValue(
            initialValue = value,
            typeConverter = FloatToVector as TwoWayConverter<Any?, AnimationVector>,
            animationSpec = tween(durationMillis = 160),
            initialVelocity = { AnimationVector1D(0f) }
        )
    }

    val alpha get() = (motion.value as Number).toFloat()

    fun settle(open: Boolean) = motion.snap(if (open) 1f else 0f)

    fun target(phase: Float, open: Boolean) {
        val target = if (open) 1f else 0f
        // phase doubles as the dt passed to AnimatedValue; a phase of 0 jumps straight to 1 or 0.
        if (phase == 0f) settle(open) else motion.target(target, phase)
    }

    fun snapTo(value: Float?) = motion.snap(value)
}
