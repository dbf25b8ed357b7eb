/*
 * Animation specs: a spec describes how a value moves from its start to its target, and vectorize
 * turns it into a VectorizedAnimationSpec that works on each vector index alone. tween eases over
 * a fixed duration, snap jumps to the target after a delay, keyframes passes through timed
 * values, infiniteRepeatable plays a duration-based spec again and again, and spring follows a
 * damped spring (SpringSpec).
 */
@file:JvmName("AnimationSpecKt")

package garravan.ui.animation.core

/**
 * A spec is only a description; vectorize builds the object that is sampled at each play time,
 * given the converter for T.
 */
interface AnimationSpec<T> {
    fun vectorize(converter: TwoWayConverter<T, *>): VectorizedAnimationSpec
}

interface FiniteAnimationSpec<T> : AnimationSpec<T>

/**
 * Narrows vectorize to a duration-based result, which is the kind InfiniteRepeatableSpec needs in
 * order to repeat it.
 */
interface DurationBasedAnimationSpec<T> : FiniteAnimationSpec<T> {
    override fun vectorize(converter: TwoWayConverter<T, *>): VectorizedDurationBasedAnimationSpec
}

class TweenSpec<T>(
    val durationMillis: Int = 300,
    val delay: Int = 0,
    val easing: Easing = FastOutSlowInEasing,
) : DurationBasedAnimationSpec<T> {
    override fun vectorize(converter: TwoWayConverter<T, *>): VectorizedDurationBasedAnimationSpec =
        VectorizedTweenSpec(durationMillis, delay, easing)

    /**
     * Compares the same three fields that hashCode mixes, so equal tweens hash alike. For example,
     * 300 ms with delay 0 hashes to (300 × 31 + easing hash) × 31.
     */
    override fun equals(other: Any?) =
        other is TweenSpec<*> && other.durationMillis == durationMillis && other.delay == delay &&
            other.easing == easing
    override fun hashCode() = (durationMillis * 31 + easing.hashCode()) * 31 + delay
}

class SnapSpec<T>(val delay: Int = 0) : DurationBasedAnimationSpec<T> {
    /**
     * With no delay the value jumps at once; with a delay it becomes a zero-length linear tween
     * that starts after delay ms.
     */
    override fun vectorize(converter: TwoWayConverter<T, *>): VectorizedDurationBasedAnimationSpec =
        if (delay == 0) VectorizedSnapSpec() else VectorizedTweenSpec(0, delay, LinearEasing)

    override fun equals(other: Any?) = other is SnapSpec<*> && other.delay == delay
    override fun hashCode() = delay
}

/** Keyframes: values at given times within durationMillis, each segment eased by its start keyframe. */
class KeyframesSpec<T>(val config: KeyframesSpecConfig<T>) : DurationBasedAnimationSpec<T> {
    class KeyframeEntity<T> internal constructor(
        @JvmField val value: T,
        @JvmField var easing: Easing = LinearEasing,
    )

    class KeyframesSpecConfig<T> {
        @JvmField
        var durationMillis: Int = 300
        @JvmField
        var delayMillis: Int = 0
        /**
         * Keyed by time in milliseconds, so a second value at the same time replaces the first.
         */
        internal val keyframes = mutableMapOf<Int, KeyframeEntity<T>>()

        /**
         * Records the value at timeStamp and returns its entity for chaining with using.
         */
        infix fun T.at(timeStamp: Int): KeyframeEntity<T> =
            KeyframeEntity(this).also { keyframes[timeStamp] = it }

        /**
         * Changes the entity already stored by at, so the easing takes effect without storing it
         * again.
         */
        infix fun KeyframeEntity<T>.using(easing: Easing): KeyframeEntity<T> {
            this.easing = easing
            return this
        }
    }

    override fun vectorize(converter: TwoWayConverter<T, *>): VectorizedDurationBasedAnimationSpec {
        @Suppress("UNCHECKED_CAST")
        val toVector = converter.convertToVector as (T) -> AnimationVector
        // Keyframes are sorted by time and their values converted to vectors here, once, when
        // vectorize is called; later changes to config do not reach the result.
        val frames = config.keyframes.entries.sortedBy { it.key }
            .map { Triple(it.key, toVector(it.value.value), it.value.easing) }
        return VectorizedKeyframesSpec(frames, config.durationMillis, config.delayMillis)
    }
}

enum class RepeatMode { Restart, Reverse }

class InfiniteRepeatableSpec<T>(
    val animation: DurationBasedAnimationSpec<T>,
    val repeatMode: RepeatMode = RepeatMode.Restart,
) : AnimationSpec<T> {
    /**
     * The inner spec is vectorized with the same converter, then wrapped with the repeat mode.
     */
    override fun vectorize(converter: TwoWayConverter<T, *>): VectorizedAnimationSpec =
        VectorizedInfiniteRepeatableSpec(animation.vectorize(converter), repeatMode)
}

fun <T> tween(durationMillis: Int = 300, delayMillis: Int = 0, easing: Easing = FastOutSlowInEasing): TweenSpec<T> =
    TweenSpec(durationMillis, delayMillis, easing)

fun <T> snap(delayMillis: Int = 0): SnapSpec<T> = SnapSpec(delayMillis)

fun <T> keyframes(init: KeyframesSpec.KeyframesSpecConfig<T>.() -> Unit): KeyframesSpec<T> =
    KeyframesSpec(KeyframesSpec.KeyframesSpecConfig<T>().apply(init))

fun <T> infiniteRepeatable(
    animation: DurationBasedAnimationSpec<T>,
    repeatMode: RepeatMode = RepeatMode.Restart,
): InfiniteRepeatableSpec<T> = InfiniteRepeatableSpec(animation, repeatMode)

/**
 * By default a damping ratio of 1, which is critical damping, and stiffness 1500.
 */
fun <T> spring(
    dampingRatio: Float = 1f,
    stiffness: Float = 1500f,
    visibilityThreshold: T? = null,
): SpringSpec<T> = SpringSpec(dampingRatio, stiffness, visibilityThreshold)

/** Float-only tween for callers that animate a plain float without vectors. */
class FloatTweenSpec(
    val duration: Int = 300,
    val delay: Int = 0,
    private val easing: Easing = FastOutSlowInEasing,
) {
    // Built once and reused for every call; each call wraps its floats in one-dimensional vectors
    // and unwraps the result.
    private val vectorized = VectorizedTweenSpec(duration, delay, easing)

    fun getValueFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        (vectorized.getValueFromNanos(playTimeNanos, AnimationVector1D(initialValue), AnimationVector1D(targetValue),
            AnimationVector1D(initialVelocity)) as AnimationVector1D).value

    fun getVelocityFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        (vectorized.getVelocityFromNanos(playTimeNanos, AnimationVector1D(initialValue), AnimationVector1D(targetValue),
            AnimationVector1D(initialVelocity)) as AnimationVector1D).value

    // The values and velocity play no part: the result is (delay + duration) ms in nanoseconds, so
    // 0 + 300 gives 300_000_000.
    fun getDurationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long =
        (delay + duration) * 1_000_000L
}

/** Float-only spring for callers that animate a plain float without vectors. */
class FloatSpringSpec(
    val dampingRatio: Float = 1f,
    val stiffness: Float = 1500f,
    private val visibilityThreshold: Float = 0.01f,
) {
    private val spring = SpringSimulation(dampingRatio, stiffness)

    /**
     * The spring works on the offset from the target, with time in seconds, so 16_000_000 ns is
     * 0.016 s; once the settle time is reached, the exact target is returned.
     */
    fun getValueFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        if (playTimeNanos >= getDurationNanos(initialValue, targetValue, initialVelocity)) targetValue
        else targetValue + spring.displacement(initialValue - targetValue, initialVelocity, playTimeNanos / 1e9)

    /**
     * Unlike the value, the velocity is not clamped at the settle time; it comes straight from the
     * simulation.
     */
    fun getVelocityFromNanos(playTimeNanos: Long, initialValue: Float, targetValue: Float, initialVelocity: Float): Float =
        spring.velocity(initialValue - targetValue, initialVelocity, playTimeNanos / 1e9)

    /**
     * The settle time is computed from the starting offset from the target, the starting velocity
     * and visibilityThreshold.
     */
    fun getDurationNanos(initialValue: Float, targetValue: Float, initialVelocity: Float): Long =
        spring.settleNanos(initialValue - targetValue, initialVelocity, visibilityThreshold)
}

/** Hash of a float spec parameter, treating 0 and -0 alike. */
internal fun animationFloatHashCode(value: Float): Int = if (value == 0f) 0 else value.hashCode()
