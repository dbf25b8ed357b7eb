/*
 * A TargetBasedAnimation runs a spec from an initial value (and velocity) to a target value and is
 * sampled at any play time: getValueFromNanos, getVelocityVectorFromNanos and isFinishedFromNanos
 * all take nanoseconds since the animation started. durationNanos is Long.MAX_VALUE for an
 * infinite spec.
 */
@file:JvmName("AnimationKt")

package garravan.ui.animation.core

class TargetBasedAnimation<T, V : AnimationVector> internal constructor(
    internal val animationSpec: VectorizedAnimationSpec,
    val typeConverter: TwoWayConverter<T, V>,
    val initialValue: T,
    targetValue: T,
    initialVelocityVector: V? = null,
) {
    constructor(
        animationSpec: AnimationSpec<T>,
        typeConverter: TwoWayConverter<T, V>,
        initialValue: T,
        targetValue: T,
        initialVelocityVector: V? = null,
    ) : this(animationSpec.vectorize(typeConverter), typeConverter, initialValue, targetValue, initialVelocityVector)

    internal var mutableTargetValue: T = targetValue
    val targetValue: T get() = mutableTargetValue

    private val initialValueVector: AnimationVector = typeConverter.convertToVector(initialValue)
    private val targetValueVector: AnimationVector = typeConverter.convertToVector(targetValue)
    private val initialVelocityVector: AnimationVector =
        initialVelocityVector?.copyVector() ?: initialValueVector.newVector()

    val isInfinite: Boolean get() = animationSpec.isInfinite

    val durationNanos: Long =
        animationSpec.getDurationNanos(initialValueVector, targetValueVector, this.initialVelocityVector)

    @Suppress("UNCHECKED_CAST")
    fun getValueFromNanos(playTimeNanos: Long): T {
        if (isFinishedFromNanos(playTimeNanos)) return targetValue
        val vector = animationSpec.getValueFromNanos(playTimeNanos, initialValueVector, targetValueVector, initialVelocityVector)
        for (i in 0 until vector.size) check(!vector[i].isNaN()) { "AnimationVector cannot contain a NaN. $vector." }
        return typeConverter.convertFromVector(vector as V)
    }

    @Suppress("UNCHECKED_CAST")
    fun getVelocityVectorFromNanos(playTimeNanos: Long): V =
        animationSpec.getVelocityFromNanos(
            playTimeNanos.coerceAtMost(durationNanos), initialValueVector, targetValueVector, initialVelocityVector,
        ) as V

    fun getVelocityFromNanos(playTimeNanos: Long): T = typeConverter.convertFromVector(getVelocityVectorFromNanos(playTimeNanos))

    fun isFinishedFromNanos(playTimeNanos: Long): Boolean = playTimeNanos >= durationNanos

    fun valueAt(playTimeNanos: Long): T = getValueFromNanos(playTimeNanos)
    fun velocityAt(playTimeNanos: Long): V = getVelocityVectorFromNanos(playTimeNanos)
    fun isFinishedAt(playTimeNanos: Long): Boolean = isFinishedFromNanos(playTimeNanos)
}

/** Same as the constructor, for callers that name the start velocity initialVelocity. */
@Suppress("UNCHECKED_CAST")
fun <T, V : AnimationVector> TargetBasedAnimation(
    animationSpec: AnimationSpec<T>,
    typeConverter: TwoWayConverter<T, V>,
    initialValue: T,
    targetValue: T,
    initialVelocity: AnimationVector?,
): TargetBasedAnimation<T, V> =
    TargetBasedAnimation(animationSpec, typeConverter, initialValue, targetValue, initialVelocityVector = initialVelocity as V?)

/**
 * Turns frame times into play time. Each advance adds the time since the previous frame divided
 * by the duration scale and returns the total, capped at durationNanos; the first frame after
 * construction or reset only records the time. A scale of 0 means animations are off, so the
 * play time jumps to durationNanos. exact keeps the total in whole nanoseconds; otherwise it
 * passes through a float, as the scroll play time does.
 */
class AnimationPlayTime(private val exact: Boolean) {
    private var lastFrame = Long.MIN_VALUE
    private var elapsed = 0.0

    fun advance(durationScale: Float, frameTimeNanos: Long, durationNanos: Long): Long {
        require(durationScale >= 0f) { "negative scale factor" }
        if (durationScale == 0f) return durationNanos
        val last = lastFrame
        if (last != Long.MIN_VALUE) elapsed += (frameTimeNanos - last).coerceAtLeast(0L) / durationScale.toDouble()
        lastFrame = if (last == Long.MIN_VALUE) frameTimeNanos else maxOf(last, frameTimeNanos)
        val total = if (exact) elapsed.toLong() else elapsed.toFloat().toLong()
        return total.coerceAtMost(durationNanos)
    }

    fun timeFor(frameTimeNanos: Long, durationScale: Float): Long = advance(durationScale, frameTimeNanos, Long.MAX_VALUE)

    fun reset() {
        lastFrame = Long.MIN_VALUE
        elapsed = 0.0
    }
}
