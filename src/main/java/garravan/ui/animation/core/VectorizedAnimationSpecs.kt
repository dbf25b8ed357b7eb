/*
 * The vector form of the specs: each works on every index of the start, target and velocity
 * vectors alone. Duration-based specs take their length from durationMillis and delayMillis; the
 * spring takes it from the time its motion stays within the visibility threshold; an infinite
 * repeat never ends. Velocities of eased curves are taken over the last millisecond.
 */
package garravan.ui.animation.core

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt
import kotlin.math.cos
import kotlin.math.sin

/**
 * All times are nanoseconds of play time from the start. The three vectors passed in are expected
 * to be the same size, and the result is a new vector. isInfinite is false unless a spec overrides
 * it.
 */
interface VectorizedAnimationSpec {
    val isInfinite: Boolean get() = false

    fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector

    fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector

    fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): Long
}

interface VectorizedDurationBasedAnimationSpec : VectorizedAnimationSpec {
    val durationMillis: Int
    val delayMillis: Int

    /**
     * The delay counts as part of the length. For example, 300 ms with a 50 ms delay gives
     * 350_000_000 ns.
     */
    override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): Long = (delayMillis + durationMillis) * 1_000_000L
}

private const val MillisToNanos = 1_000_000L

// Velocity (units per second) from the values one millisecond apart.
private fun VectorizedAnimationSpec.finiteDifferenceVelocity(
    playTimeNanos: Long,
    initialValue: AnimationVector,
    targetValue: AnimationVector,
    initialVelocity: AnimationVector,
): AnimationVector {
    // Clamping at 0 shortens the window in the first millisecond. At 0.4 ms play time the window
    // runs from 0, and seconds becomes 0.0004.
    val start = (playTimeNanos - MillisToNanos).coerceAtLeast(0L)
    // At or before the start there is no earlier sample, so the given initial velocity is returned
    // as a copy.
    if (playTimeNanos <= 0L) return initialVelocity.copyVector()
    val before = getValueFromNanos(start, initialValue, targetValue, initialVelocity)
    val now = getValueFromNanos(playTimeNanos, initialValue, targetValue, initialVelocity)
    // Usually 0.001 s. A value that moved from 10 to 10.5 over that window gives 500 units per
    // second.
    val seconds = (playTimeNanos - start) / 1e9f
    return now.newVector().also { v -> for (i in 0 until v.size) v[i] = (now[i] - before[i]) / seconds }
}

/**
 * Interpolates start to target by the eased fraction of play time. initialVelocity has no effect
 * on the value.
 */
class VectorizedTweenSpec(
    override val durationMillis: Int = 300,
    override val delayMillis: Int = 0,
    val easing: Easing = FastOutSlowInEasing,
) : VectorizedDurationBasedAnimationSpec {
    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector {
        // Play time is truncated to whole milliseconds before the delay is taken off, then held
        // within 0..durationMillis. For example, 175.9 ms with a 50 ms delay gives 125.
        val playMillis = (playTimeNanos / MillisToNanos - delayMillis).coerceIn(0L, durationMillis.toLong())
        // A zero duration gives fraction 1, so the value is the target at once. 125 of 300 ms
        // gives about 0.417 before easing.
        val fraction = if (durationMillis == 0) 1f else playMillis.toFloat() / durationMillis
        val eased = easing.transform(fraction.coerceIn(0f, 1f))
        return initialValue.newVector().also { v ->
            for (i in 0 until v.size) v[i] = initialValue[i] * (1 - eased) + targetValue[i] * eased
        }
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector = finiteDifferenceVelocity(playTimeNanos, initialValue, targetValue, initialVelocity)
}

/**
 * Each keyframe is (time in ms, value, easing used from it to the next keyframe). The search below
 * takes the first point later than the time, so keyframes must ascend by time for the right
 * segment to be found.
 */
class VectorizedKeyframesSpec internal constructor(
    private val keyframes: List<Triple<Int, AnimationVector, Easing>>,
    override val durationMillis: Int,
    override val delayMillis: Int = 0,
) : VectorizedDurationBasedAnimationSpec {
    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector {
        val time = (playTimeNanos / MillisToNanos - delayMillis).coerceIn(0L, durationMillis.toLong()).toInt()
        // The start and the end stand for keyframes at 0 and durationMillis unless given.
        val points = ArrayList<Triple<Int, AnimationVector, Easing>>(keyframes.size + 2)
        // With no keyframe at 0, the start value stands in at 0 with linear easing.
        if (keyframes.none { it.first == 0 }) points += Triple(0, initialValue, LinearEasing)
        points += keyframes
        // Likewise, the target stands in at durationMillis when no keyframe sits there.
        if (keyframes.none { it.first == durationMillis }) points += Triple(durationMillis, targetValue, LinearEasing)
        // An exact hit returns that keyframe's value as a copy, so the caller can change it
        // freely.
        points.find { it.first == time }?.let { return it.second.copyVector() }
        val next = points.indexOfFirst { it.first > time }
        // An index of 0 means every point is later than the time, and -1 means none is, so the
        // first or last value is held.
        if (next <= 0) return (if (next == 0) points.first() else points.last()).second.copyVector()
        // The easing of the earlier keyframe shapes the segment.
        val (startTime, startValue, easing) = points[next - 1]
        val (endTime, endValue) = points[next]
        // For points at 0 and 100 ms and a time of 25, the easing receives 0.25.
        val fraction = easing.transform((time - startTime).toFloat() / (endTime - startTime))
        return initialValue.newVector().also { v ->
            for (i in 0 until v.size) v[i] = startValue[i] * (1 - fraction) + endValue[i] * fraction
        }
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector = finiteDifferenceVelocity(playTimeNanos, initialValue, targetValue, initialVelocity)
}

class VectorizedInfiniteRepeatableSpec(
    private val animation: VectorizedDurationBasedAnimationSpec,
    private val repeatMode: RepeatMode = RepeatMode.Restart,
) : VectorizedAnimationSpec {
    override val isInfinite: Boolean get() = true
    /**
     * One iteration includes the inner delay, so every repeat waits out the delay again.
     */
    private val iterationNanos = (animation.delayMillis + animation.durationMillis) * MillisToNanos

    private fun iterationTime(playTimeNanos: Long): Long {
        // A zero-length iteration always samples time 0 and avoids dividing by zero.
        if (iterationNanos <= 0L) return 0L
        val iteration = playTimeNanos / iterationNanos
        val within = playTimeNanos % iterationNanos
        // In Reverse, odd iterations run backward. With a 400 ms iteration, 500 ms of play is
        // iteration 1 with 100 ms in, which maps to 300 ms. Restart would map it to 100 ms.
        return if (repeatMode == RepeatMode.Reverse && iteration % 2 != 0L) iterationNanos - within else within
    }

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector = animation.getValueFromNanos(iterationTime(playTimeNanos), initialValue, targetValue, initialVelocity)

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector = animation.getVelocityFromNanos(iterationTime(playTimeNanos), initialValue, targetValue, initialVelocity)

    override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): Long = Long.MAX_VALUE
}

/** Spring on every index; the default visibility threshold is 0.01. */
class VectorizedSpringSpec(
    val dampingRatio: Float = 1f,
    val stiffness: Float = 1500f,
    private val visibilityThreshold: AnimationVector? = null,
) : VectorizedAnimationSpec {
    private val spring = SpringSimulation(dampingRatio, stiffness)

    /**
     * The per-index threshold comes from visibilityThreshold. A missing vector or a value of 0 or
     * less falls back to 0.01.
     */
    private fun threshold(index: Int) = visibilityThreshold?.get(index)?.takeIf { it > 0f } ?: 0.01f

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector {
        // From the settle time on, the value is exactly the target.
        if (playTimeNanos >= getDurationNanos(initialValue, targetValue, initialVelocity)) return targetValue.copyVector()
        // Seconds are kept as a Double for the spring's exp and trig calls.
        val seconds = playTimeNanos / 1e9
        return initialValue.newVector().also { v ->
            for (i in 0 until v.size) {
                // The spring runs on the displacement from the target, initial minus target.
                // Adding the target back gives the value.
                v[i] = targetValue[i] + spring.displacement(initialValue[i] - targetValue[i], initialVelocity[i], seconds)
            }
        }
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): AnimationVector {
        // Unlike getValueFromNanos, this has no settle-time cutoff: the closed form keeps decaying
        // toward zero.
        val seconds = playTimeNanos / 1e9
        return initialValue.newVector().also { v ->
            for (i in 0 until v.size) v[i] = spring.velocity(initialValue[i] - targetValue[i], initialVelocity[i], seconds)
        }
    }

    override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector,
    ): Long {
        // The length is the longest settle time of any index, so every index is settled once it
        // passes.
        var longest = 0L
        for (i in 0 until initialValue.size) {
            longest = maxOf(longest, spring.settleNanos(initialValue[i] - targetValue[i], initialVelocity[i], threshold(i)))
        }
        return longest
    }
}

/**
 * A unit-mass damped spring, x'' = -stiffness x - 2 zeta omega x', with x the displacement from
 * the target. The closed-form solutions of the under-, critically and over-damped cases give the
 * displacement and velocity at any time.
 */
internal class SpringSimulation(dampingRatio: Float, stiffness: Float) {
    private val zeta = dampingRatio.toDouble()
    /**
     * The natural frequency for unit mass. The default stiffness of 1500 gives about 38.73 per
     * second.
     */
    private val omega = sqrt(stiffness.toDouble())

    fun displacement(x0: Float, v0: Float, t: Double): Float = state(x0.toDouble(), v0.toDouble(), t).first.toFloat()

    fun velocity(x0: Float, v0: Float, t: Double): Float = state(x0.toDouble(), v0.toDouble(), t).second.toFloat()

    /**
     * Returns (displacement, velocity) at time t.
     */
    private fun state(x0: Double, v0: Double, t: Double): Pair<Double, Double> = when {
        zeta < 1.0 -> {
            // The damped oscillation frequency, which only exists below critical damping.
            val wd = omega * sqrt(1 - zeta * zeta)
            val decay = exp(-zeta * omega * t)
            // This sine coefficient makes the velocity at t = 0 equal v0.
            val b = (v0 + zeta * omega * x0) / wd
            val x = decay * (x0 * cos(wd * t) + b * sin(wd * t))
            val v = decay * ((b * wd - zeta * omega * x0) * cos(wd * t) - (x0 * wd + zeta * omega * b) * sin(wd * t))
            x to v
        }
        // With the default damping ratio of 1, this critically damped branch is used. Velocity is
        // the derivative of (x0 + b·t)·e^(-ωt), which is b·e^(-ωt) - ω·x.
        zeta == 1.0 -> {
            val b = v0 + omega * x0
            val decay = exp(-omega * t)
            val x = (x0 + b * t) * decay
            (x) to (b * decay - omega * x)
        }
        else -> {
            // Overdamped: two real, negative roots. c1 and c2 solve c1 + c2 = x0 and c1·r1 + c2·r2
            // = v0.
            val root = omega * sqrt(zeta * zeta - 1)
            val r1 = -zeta * omega + root
            val r2 = -zeta * omega - root
            val c1 = (v0 - r2 * x0) / (r1 - r2)
            val c2 = x0 - c1
            (c1 * exp(r1 * t) + c2 * exp(r2 * t)) to (c1 * r1 * exp(r1 * t) + c2 * r2 * exp(r2 * t))
        }
    }

    /**
     * Time after which the motion's envelope stays below the threshold. Underdamped springs use
     * the decaying amplitude; the others step their envelope forward in 1 ms steps.
     */
    fun settleNanos(x0: Float, v0: Float, threshold: Float): Long {
        val delta = threshold.toDouble()
        val x = x0.toDouble()
        val v = v0.toDouble()
        // When both displacement and velocity already lie within the threshold, the spring counts
        // as settled at once.
        if (abs(x) < delta && abs(v) < delta) return 0L
        // With no damping the motion never decays, so it never settles.
        if (zeta <= 0.0) return Long.MAX_VALUE
        val envelope: (Double) -> Double = when {
            zeta < 1.0 -> {
                val wd = omega * sqrt(1 - zeta * zeta)
                // Amplitude is sqrt(x² + b²), the same b as in state. Solving A·e^(-ζωt) = δ gives
                // t = ln(A/δ)/(ζω). For A = 100, δ = 0.01, ζ = 0.5 and stiffness 1500, t ≈
                // 9.21/19.36 ≈ 0.476 s.
                val amplitude = sqrt(x * x + ((v + zeta * omega * x) / wd).let { it * it })
                if (amplitude <= delta) return 0L
                return (ln(amplitude / delta) / (zeta * omega) * 1e9).toLong()
            }
            // An upper bound on |x(t)| for the critical case, built from the absolute values of
            // both terms.
            zeta == 1.0 -> { t -> (abs(x) + abs(v + omega * x) * t) * exp(-omega * t) }
            else -> {
                val root = omega * sqrt(zeta * zeta - 1)
                val r1 = -zeta * omega + root
                val r2 = -zeta * omega - root
                val c1 = (v - r2 * x) / (r1 - r2)
                val c2 = x - c1;
                { t -> abs(c1) * exp(r1 * t) + abs(c2) * exp(r2 * t) }
            }
        }
        // Steps 1 ms at a time for at most 600_000 steps. If the envelope never drops below the
        // threshold, the cap itself is returned.
        var millis = 0
        var previous = envelope(0.0)
        while (millis < 600_000) {
            millis++
            val current = envelope(millis / 1000.0)
            // Requiring the envelope not to be rising keeps a curve that is still climbing from
            // counting as settled.
            if (current < delta && current <= previous) return millis * 1_000_000L
            previous = current
        }
        return millis * 1_000_000L
    }
}
