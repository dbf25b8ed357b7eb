/*
 * AnimationState holds a value, its velocity and the frame times of the animation that last
 * drove it. animate runs a TargetBasedAnimation on the coroutine's frame clock: the first frame
 * builds the AnimationScope (AnimationFrameAction), each later frame steps it
 * (AnimationStepAction), and the play time comes from an AnimationPlayTime scaled by the
 * context's MotionDurationScale. Cancelling the coroutine stops the state where it is.
 */
@file:JvmName("AnimationStateKt")

package garravan.ui.animation.core

import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.MotionDurationScale
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CancellationException

class AnimationState<T, V : AnimationVector>(
    val typeConverter: TwoWayConverter<T, V>,
    initialValue: T,
    initialVelocityVector: V? = null,
    lastFrameTimeNanos: Long = Long.MIN_VALUE,
    finishedTimeNanos: Long = Long.MIN_VALUE,
    isRunning: Boolean = false,
) {
    var value: T = initialValue
        internal set

    var velocityVector: V = initialVelocityVector?.copyVector() as V? ?: typeConverter.convertToVector(initialValue).newVector() as V
        internal set

    val velocity: T get() = typeConverter.convertFromVector(velocityVector)

    var lastFrameTimeNanos: Long = lastFrameTimeNanos
        internal set

    var finishedTimeNanos: Long = finishedTimeNanos
        internal set

    var isRunning: Boolean = isRunning
        internal set

    /** The scope of the run that drives this state now; a finished older run leaves it alone. */
    var activeScope: Any? = null
}

/** A Float state that starts with the given velocity. */
fun AnimationState(initialValue: Float, initialVelocity: Float = 0f): AnimationState<Float, AnimationVector1D> =
    AnimationState(FloatToVector, initialValue, AnimationVector1D(initialVelocity))

/** What a running animation exposes to its per-frame block. */
class AnimationScope<T, V : AnimationVector> internal constructor(
    initialValue: T,
    val typeConverter: TwoWayConverter<T, V>,
    initialVelocityVector: V,
    lastFrameTimeNanos: Long,
    val targetValue: T,
    private val onCancel: () -> Unit,
) {
    val startTimeNanos: Long = lastFrameTimeNanos

    var value: T = initialValue
        internal set
    var velocityVector: V = initialVelocityVector.copyVector() as V
        internal set
    val velocity: T get() = typeConverter.convertFromVector(velocityVector)
    var lastFrameTimeNanos: Long = lastFrameTimeNanos
        internal set
    var finishedTimeNanos: Long = Long.MIN_VALUE
        internal set
    var isRunning: Boolean = true
        internal set

    /** Stops the animation after this frame. */
    fun cancelAnimation() {
        isRunning = false
        onCancel()
    }

    internal fun updateState(state: AnimationState<T, V>) {
        state.value = value
        state.velocityVector.let { target -> for (i in 0 until target.size) target[i] = velocityVector[i] }
        state.finishedTimeNanos = finishedTimeNanos
        state.lastFrameTimeNanos = lastFrameTimeNanos
        state.isRunning = isRunning
    }
}

/** The context's MotionDurationScale factor, or 1 without one. */
internal val CoroutineContext.durationScale: Float
    get() {
        val scale = this[MotionDurationScale]?.scaleFactor ?: 1f
        check(scale >= 0f) { "negative scale factor" }
        return scale
    }

/** Samples the animation at the frame's play time and hands the updated state to block. */
@Suppress("UNCHECKED_CAST")
internal fun <T, V : AnimationVector> doAnimationFrameWithScale(
    scope: AnimationScope<T, V>,
    frameTimeNanos: Long,
    time: AnimationPlayTime,
    durationScale: Float,
    animation: TargetBasedAnimation<T, V>,
    state: AnimationState<T, V>,
    block: (AnimationState<T, V>) -> Unit,
) {
    val playTime = time.advance(durationScale, frameTimeNanos, animation.durationNanos)
    scope.lastFrameTimeNanos = frameTimeNanos
    scope.value = animation.getValueFromNanos(playTime)
    scope.velocityVector = animation.getVelocityVectorFromNanos(playTime)
    if (animation.isFinishedFromNanos(playTime)) {
        scope.finishedTimeNanos = scope.lastFrameTimeNanos
        scope.isRunning = false
    }
    scope.updateState(state)
    block(state)
}

/** Waits for the next frame of the coroutine's frame clock. */
internal suspend fun <R> awaitFrameNanos(onFrame: (Long) -> R): R {
    val clock = coroutineContext[MonotonicFrameClock]
        ?: error("Animations require a MonotonicFrameClock in the coroutine context")
    return clock.withFrameNanos(onFrame)
}

/** Same as awaitFrameNanos, for loops that run as long as their caller wants. */
suspend fun <R> withInfiniteAnimationFrameNanos(onFrame: (Long) -> R): R = awaitFrameNanos(onFrame)

@Suppress("UNCHECKED_CAST")
internal suspend fun <T, V : AnimationVector> AnimationState<T, V>.animate(
    animation: TargetBasedAnimation<T, V>,
    block: AnimationScope<T, V>.() -> Unit = {},
) {
    val initialValue = animation.getValueFromNanos(0L)
    val initialVelocityVector = animation.getVelocityVectorFromNanos(0L)
    val ref = ObjectRef<AnimationScope<Any?, AnimationVector>?>()
    val time = AnimationPlayTime(false)
    val context = coroutineContext
    val perFrame: (AnimationState<Any?, AnimationVector>) -> Unit = {
        (ref.element as AnimationScope<T, V>).block()
    }
    try {
        isRunning = true
        awaitFrameNanos(
            AnimationFrameAction(
                initialValue, animation as TargetBasedAnimation<Any?, AnimationVector>, initialVelocityVector,
                { isRunning = false }, ref, time, context, this as AnimationState<Any?, AnimationVector>, perFrame,
            ),
        )
        val scope = ref.element!!
        val step = AnimationStepAction(scope, time, context, animation, this as AnimationState<Any?, AnimationVector>, perFrame)
        while (scope.isRunning) awaitFrameNanos(step)
    } catch (e: CancellationException) {
        ref.element?.isRunning = false
        if (ref.element == null || ref.element?.lastFrameTimeNanos == lastFrameTimeNanos) isRunning = false
        throw e
    }
}

/** Animates this state from its value and velocity to targetValue. */
suspend fun <T, V : AnimationVector> AnimationState<T, V>.animateTo(
    targetValue: T,
    animationSpec: AnimationSpec<T> = spring(),
    sequentialAnimation: Boolean = false,
    block: AnimationScope<T, V>.() -> Unit = {},
) {
    val animation = TargetBasedAnimation(animationSpec, typeConverter, value, targetValue, velocityVector)
    // A sequential animation continues from where the previous one left off in time.
    if (!sequentialAnimation) lastFrameTimeNanos = Long.MIN_VALUE
    animate(animation, block)
}

/** Animates a float from initialValue to targetValue, reporting each frame's value and velocity. */
suspend fun animate(
    initialValue: Float,
    targetValue: Float,
    initialVelocity: Float = 0f,
    animationSpec: AnimationSpec<Float> = spring(),
    block: (value: Float, velocity: Float) -> Unit,
) {
    val animation = TargetBasedAnimation(animationSpec, FloatToVector, initialValue, targetValue, AnimationVector1D(initialVelocity))
    AnimationState(FloatToVector, initialValue, AnimationVector1D(initialVelocity)).animate(animation) {
        block(value, velocityVector.value)
    }
}
