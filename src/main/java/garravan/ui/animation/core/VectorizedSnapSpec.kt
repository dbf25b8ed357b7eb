/*
 * Jumps an animation from its initial value straight to its target with no duration or delay, and
 * also acts as a vertical nested-scroll host that consumes nothing.
 */
package garravan.ui.animation.core

import garravan.ui.scroll.NativeVerticalNestedHost
import garravan.ui.scroll.NativeVerticalScrollSource

internal class VectorizedSnapSpec : NativeVerticalNestedHost, VectorizedDurationBasedAnimationSpec {

    override val durationMillis = 0
    override val delayMillis = 0

    override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // A negative play time gives the initial value, and zero or later gives the target: -1
        // returns initialValue, 0 returns targetValue.
        return if (playTimeNanos < 0) initialValue else targetValue
    }

    override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Returns the incoming velocity unchanged rather than deriving one from the values.
        return initialVelocity
    }

    /**
     * Returning 0 consumes none of the offered scroll or fling, here and below.
     */
    override fun preScroll(available: Float, source: NativeVerticalScrollSource): Float {
        return 0f
    }

    override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource): Float {
        return 0f
    }

    override suspend fun preFling(available: Float): Float {
        return 0f
    }

    override suspend fun postFling(consumed: Float, available: Float): Float {
        return 0f
    }
}
