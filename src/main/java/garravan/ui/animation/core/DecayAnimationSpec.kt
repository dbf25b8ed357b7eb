/*
 * Decay: a value that starts with a velocity and slows to rest by itself. A FloatDecayAnimationSpec
 * gives the value, velocity and length of a one-dimensional decay; DecayAnimationSpecImpl runs it
 * on every vector index. DecayAnimation samples a decay that starts at zero; FloatDecayAnimation
 * does the same for a plain float.
 */
package garravan.ui.animation.core

import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec

interface FloatDecayAnimationSpec {
    val absVelocityThreshold: Float
    fun getValueFromNanos(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float
    fun getVelocityFromNanos(playTimeNanos: Long, initialValue: Float, initialVelocity: Float): Float
    fun getDurationNanos(initialValue: Float, initialVelocity: Float): Long
    fun getTargetValue(initialValue: Float, initialVelocity: Float): Float
}

interface DecayAnimationSpec<T> {
    val floatDecaySpec: FloatDecayAnimationSpec
}

class DecayAnimationSpecImpl<T>(override val floatDecaySpec: FloatDecayAnimationSpec) : DecayAnimationSpec<T>

class DecayAnimation<T, V : AnimationVector>(
    val animationSpec: DecayAnimationSpec<T>,
    val typeConverter: TwoWayConverter<T, V>,
    initialVelocityVector: V,
) {
    private val velocityVector: AnimationVector = initialVelocityVector.copyVector()
    private val spec = animationSpec.floatDecaySpec

    val durationNanos: Long = (0 until velocityVector.size).maxOfOrNull { spec.getDurationNanos(0f, velocityVector[it]) } ?: 0L

    @Suppress("UNCHECKED_CAST")
    fun getValueFromNanos(playTimeNanos: Long): T {
        val time = playTimeNanos.coerceAtMost(durationNanos)
        val vector = velocityVector.newVector()
        for (i in 0 until vector.size) vector[i] = spec.getValueFromNanos(time, 0f, velocityVector[i])
        return typeConverter.convertFromVector(vector as V)
    }

    @Suppress("UNCHECKED_CAST")
    fun getVelocityVectorFromNanos(playTimeNanos: Long): V {
        val vector = velocityVector.newVector()
        if (playTimeNanos < durationNanos) {
            for (i in 0 until vector.size) vector[i] = spec.getVelocityFromNanos(playTimeNanos, 0f, velocityVector[i])
        }
        return vector as V
    }

    fun isFinishedFromNanos(playTimeNanos: Long): Boolean = playTimeNanos >= durationNanos
}

/** A spline decay of one float from 0; the public fields serve the fling sampler. */
class FloatDecayAnimation(
    @JvmField val spec: SplineBasedFloatDecayAnimationSpec,
    @JvmField val initialVelocity: Float,
) {
    @JvmField
    val durationNanos: Long = spec.getDurationNanos(0f, initialVelocity)

    @JvmField
    val endVelocity: Float = spec.getVelocityFromNanos(durationNanos, 0f, initialVelocity)

    fun getValueFromNanos(playTimeNanos: Long): Float =
        spec.getValueFromNanos(playTimeNanos.coerceAtMost(durationNanos), 0f, initialVelocity)
}
