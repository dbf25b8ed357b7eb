/*
 * A value that animates toward targets on the coroutine's frame clock. animateTo starts from the
 * current value and velocity, so a new target mid-flight carries the motion on; a newer
 * animateTo, snapTo or stop cancels the running one. value, velocity, targetValue and isRunning
 * are readable at any time.
 */
package garravan.ui.animation.core

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class Animatable<T, V : AnimationVector>(
    initialValue: T,
    val typeConverter: TwoWayConverter<T, V>,
    private val visibilityThreshold: T? = null,
) {
    internal val internalState = AnimationState(typeConverter, initialValue)

    val value: T get() = internalState.value
    val velocityVector: V get() = internalState.velocityVector
    val velocity: T get() = typeConverter.convertFromVector(velocityVector)

    var isRunning: Boolean = false
        private set
    var targetValue: T = initialValue
        private set

    private val defaultSpringSpec: SpringSpec<T> = SpringSpec(visibilityThreshold = visibilityThreshold)
    private val mutex = Mutex()
    private var runningJob: Job? = null

    // Cancels whatever runs now, then runs block alone.
    private suspend fun <R> mutate(block: suspend () -> R): R = coroutineScope {
        val job = coroutineContext[Job]
        runningJob?.cancel()
        runningJob = job
        mutex.withLock {
            try {
                block()
            } finally {
                if (runningJob === job) runningJob = null
            }
        }
    }

    suspend fun animateTo(
        targetValue: T,
        animationSpec: AnimationSpec<T> = defaultSpringSpec,
        initialVelocity: T = velocity,
        block: (Animatable<T, V>.() -> Unit)? = null,
    ) {
        mutate {
            val animation = TargetBasedAnimation(
                animationSpec, typeConverter, value, targetValue, typeConverter.convertToVector(initialVelocity),
            )
            this.targetValue = targetValue
            isRunning = true
            try {
                internalState.lastFrameTimeNanos = Long.MIN_VALUE
                internalState.animate(animation) { block?.invoke(this@Animatable) }
            } finally {
                isRunning = false
                internalState.velocityVector.reset()
            }
        }
    }

    suspend fun snapTo(targetValue: T) {
        mutate {
            internalState.value = targetValue
            internalState.velocityVector.reset()
            this.targetValue = targetValue
        }
    }

    suspend fun stop() {
        mutate {
            internalState.velocityVector.reset()
            targetValue = value
        }
    }
}

fun Animatable(initialValue: Float, visibilityThreshold: Float = 0.01f): Animatable<Float, AnimationVector1D> =
    Animatable(initialValue, FloatToVector, visibilityThreshold)
