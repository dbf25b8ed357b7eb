/*
 * Drives one value toward a target with a TargetBasedAnimation built from the given spec, and
 * samples it once per frame. Callers set a destination with target, pass frame timestamps to
 * frame, and read value and velocity; snap and stop end any running animation. Each new animation
 * starts from the current value and velocity, so changing the target mid-flight carries the motion
 * on. The clock, lastFrame and hasLastFrame are shared between target and frame, and the clock is
 * reset whenever an animation starts.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationPlayTime
import garravan.ui.animation.core.AnimationVector
import garravan.ui.animation.core.FiniteAnimationSpec
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.TwoWayConverter

class AnimatedValue<T, V : AnimationVector>(
    initialValue: T,
    typeConverter: TwoWayConverter<T, V>,
    animationSpec: FiniteAnimationSpec<T>,
    initialVelocity: () -> Any?
) {
    private val converter = typeConverter
    private val spec = animationSpec
    // The velocity at rest: what initialVelocity gives when that is a vector, else a zero vector.
    @Suppress("UNCHECKED_CAST")
    private val zero: () -> V = { (initialVelocity() as? AnimationVector ?: typeConverter.convertToVector(initialValue).newVector()) as V }
    private var animation: TargetBasedAnimation<T, V>? = null
    private var lastFrame = 0L
    private var hasLastFrame = false
    private val clock = AnimationPlayTime(false)

    var value = initialValue
        private set
    var target = initialValue
        private set
    var velocity: V = zero()
        private set

    val running
        get() = animation != null

    fun snap(value: T) {
        stop()
        this.value = value
        target = value
    }

    fun target(target: T, dt: Float) {
        // A new animation starts only if the target changed, or if nothing is running and value
        // has not reached target; setting the same target during a run keeps its progress.
        if (this.target != target || !running && value != target) {
            val lastFrame = lastFrame
            val hasLastFrame = hasLastFrame
            val value = value
            val converter = converter
            // Round-trip the current velocity through the converter to get the initial velocity vector
            val converted = converter.convertFromVector(velocity)
            val initialVelocity = converter.convertToVector(converted)
            this.animation = TargetBasedAnimation(
                animationSpec = spec,
                typeConverter = converter,
                initialValue = value,
                targetValue = target,
                initialVelocity = initialVelocity
            )
            this.target = target
            clock.reset()
            // Sampling at the previous frame time right after the clock reset updates value and
            // velocity now instead of on the next frame; after stop there is no sample, because
            // hasLastFrame is false.
            if (hasLastFrame) frame(dt, lastFrame)
        }
    }

    fun frame(dt: Float, frameNanos: Long) {
        animation?.let { animation ->
            val playTime = clock.advance(dt, frameNanos, animation.durationNanos)
            lastFrame = frameNanos
            hasLastFrame = true
            value = animation.getValueFromNanos(playTime)
            velocity = animation.getVelocityVectorFromNanos(playTime)
            // Clearing animation makes running false, so a later call to target with an unchanged
            // target can still restart if value differs.
            if (animation.isFinishedFromNanos(playTime)) stop()
        }
    }

    fun stop() {
        animation = null
        velocity = zero()
        // Clearing this flag keeps the next target call from sampling with a stale timestamp.
        hasLastFrame = false
    }
}
