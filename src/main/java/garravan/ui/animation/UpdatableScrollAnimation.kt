/*
 * Animates a remaining scroll distance down to zero while the distance itself may change between
 * frames (content moving, new requests). Each frame re-runs the spec from the current value and
 * the last velocity over only that frame's time, reports the distance moved to onSourceChanged,
 * then lets onFrame update value. A duration scale of 0 jumps to the end; a value within 0.01 of
 * zero counts as done and the rest is applied in one last frame.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationSpec
import garravan.ui.animation.core.AnimationVector1D
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.VectorizedAnimationSpec
import garravan.ui.animation.core.withInfiniteAnimationFrameNanos
import garravan.ui.MotionDurationScale
import kotlin.coroutines.coroutineContext
import kotlin.math.abs
import kotlin.math.roundToLong

class UpdatableScrollAnimation(animationSpec: AnimationSpec<Float>) {
    val vectorizedSpec: VectorizedAnimationSpec = animationSpec.vectorize(FloatToVector)

    var value: Float = 0f
    var lastFrameTime: Long = Long.MIN_VALUE
    var lastVelocity: AnimationVector1D = ZeroVector
    var isRunning: Boolean = false
        private set

    suspend fun animateToZero(onSourceChanged: (Float) -> Unit, onFrame: () -> Unit) {
        check(!isRunning) { "animateToZero called while previous animation is running" }
        val scaleFactor = coroutineContext[MotionDurationScale]?.scaleFactor ?: 1f
        isRunning = true
        try {
            while (abs(value) >= 0.01f) {
                withInfiniteAnimationFrameNanos { frameTime ->
                    if (lastFrameTime == Long.MIN_VALUE) lastFrameTime = frameTime
                    val start = AnimationVector1D(value)
                    val playTime = if (scaleFactor == 0f) {
                        vectorizedSpec.getDurationNanos(start, ZeroVector, lastVelocity)
                    } else {
                        ((frameTime - lastFrameTime) / scaleFactor).roundToLong()
                    }
                    val newValue = (vectorizedSpec.getValueFromNanos(playTime, start, ZeroVector, lastVelocity) as AnimationVector1D).value
                    lastVelocity = vectorizedSpec.getVelocityFromNanos(playTime, start, ZeroVector, lastVelocity) as AnimationVector1D
                    lastFrameTime = frameTime
                    val delta = value - newValue
                    value = newValue
                    onSourceChanged(delta)
                }
                onFrame()
                if (scaleFactor == 0f) break
            }
            if (value != 0f) {
                withInfiniteAnimationFrameNanos {
                    onSourceChanged(value)
                    value = 0f
                }
                onFrame()
            }
        } finally {
            lastFrameTime = Long.MIN_VALUE
            lastVelocity = ZeroVector
            isRunning = false
        }
    }

    companion object {
        @JvmField
        val ZeroVector = AnimationVector1D(0f)
    }
}
