/*
 * One animated value of a phase transition (enter, visible, exit). target starts a new animation
 * from the current value and velocity when the target or the phase changes; a retarget while
 * still moving uses the interruption spring unless the new spec is itself a spring, so the motion
 * stays continuous. frame samples it at the transition's play time (measured from when this
 * animation began); a final frame, or the end of the animation, lands exactly on the target.
 * zero gives the velocity at rest, or anything else to take it from the converter.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationVector
import garravan.ui.animation.core.FiniteAnimationSpec
import garravan.ui.animation.core.SpringSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.TwoWayConverter

class TransitionValue<T, V : AnimationVector>(
    initialValue: T,
    val typeConverter: TwoWayConverter<T, V>,
    private val interruptionSpec: FiniteAnimationSpec<T>,
    private val zero: () -> Any?,
) {
    @JvmField
    var value: T = initialValue

    var targetValue: T = initialValue
        private set

    var velocityVector: V = restingVelocity()
        private set

    var running: Boolean = false
        private set

    private var animation: TargetBasedAnimation<T, V>? = null
    private var startPlayTime = 0L

    @Suppress("UNCHECKED_CAST")
    private fun restingVelocity(): V = (zero() as? AnimationVector ?: typeConverter.convertToVector(value).newVector()) as V

    fun target(targetValue: T, spec: FiniteAnimationSpec<T>, playTime: Long, stateUpdate: Boolean) {
        if (targetValue == this.targetValue && !stateUpdate && (running || value == targetValue)) return
        val chosen = if (running && spec !is SpringSpec<*>) interruptionSpec else spec
        animation = TargetBasedAnimation(chosen, typeConverter, value, targetValue, velocityVector)
        this.targetValue = targetValue
        startPlayTime = playTime
        running = true
    }

    fun frame(playTime: Long, finalFrame: Boolean) {
        val current = animation ?: return
        val time = (playTime - startPlayTime).coerceAtLeast(0L)
        if (finalFrame || current.isFinishedFromNanos(time)) {
            snap(targetValue)
            return
        }
        value = current.getValueFromNanos(time)
        velocityVector = current.getVelocityVectorFromNanos(time)
    }

    fun snap(value: T) {
        this.value = value
        targetValue = value
        animation = null
        running = false
        velocityVector = restingVelocity()
    }
}
