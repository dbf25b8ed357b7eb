/*
 * Drives vertical scrolling for a native viewport: drags, flings, semantic scrolls and page keys
 * each run inside engine.state.mutate and end in engine.dispatch. Drags and flings pass deltas
 * through overscroll when the state is scrollable, while semantic scrolls and page keys dispatch
 * straight to the engine. A fling after a drag goes through overscroll.beginFling, nested
 * preFling, a decay animation, postFling, then overscroll.finishFling. Animated work advances one
 * sample per frame from the frame clock, with signs flipped between physical and logical
 * direction.
 */
package app.garravan.reverb.nativeui

import garravan.ui.scroll.NativeDetachedScrollFlingCancellation

import garravan.ui.scroll.NativeVerticalViewportOwner

import garravan.ui.scroll.NativeVerticalOverscroll

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlinx.coroutines.withContext
import garravan.ui.MotionDurationScale
import garravan.ui.animation.core.DecayAnimationSpecImpl
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeVerticalScrollSource

internal class NativeVerticalScrollOwner(
    val engine: NativeVerticalScrollEngine,
    val decay: DecayAnimationSpecImpl,
    val frames: MonotonicFrameClock,
    val flingHost: NativeVerticalViewportOwner,
    val overscroll: NativeVerticalOverscroll,
) {
    /**
     * Drag deltas go through scrollWithOverscroll, so overscroll can take part whenever the state
     * is scrollable.
     */
    val dragScope = NativeVerticalDragScope { scrollWithOverscroll(it, NativeVerticalScrollSource.USER_INPUT) }

    /**
     * Used by semantic scrolls; deltas skip overscroll entirely.
     */
    val plainScrollScope = NativeVerticalDragScope { engine.dispatch(it, NativeVerticalScrollSource.USER_INPUT) }

    suspend fun doFlingAnimation(availablePhysicalY: Float): Float {
        // Starts as the full input, so the whole velocity is returned if the mutate block never
        // assigns it.
        var result = availablePhysicalY
        engine.state.mutate(MutatePriority.Default) {
            // The fling runs in logical direction, which is the inverse of the physical one.
            result = -performDefaultFling(-availablePhysicalY)
        }
        return result
    }

    private suspend fun performDefaultFling(logicalVelocity: Float): Float =
        withContext(DefaultNativeScrollMotionDurationScale.INSTANCE) {
            // Reports the velocity left over; the fling's velocity callback updates it each
            // sample, and cancellation overwrites it.
            val remaining = Ref.FloatRef().apply { element = logicalVelocity }
            val animationState = NativeVerticalFling(
                decay,
                {
                    // A zero sample passes even when detached; only a nonzero sample on a detached
                    // viewport aborts the fling.
                    if (abs(it) != 0f && !flingHost.viewport.isAttachedToWindow) {
                        throw NativeDetachedScrollFlingCancellation("The scroll node detached during a nonzero fling sample")
                    }
                    -scrollWithOverscroll(-it, NativeVerticalScrollSource.SIDE_EFFECT)
                },
                { velocity: Float -> remaining.element = velocity },
            )
            animationState.start(logicalVelocity)
            try {
                // One frame callback per frame for as long as the fling has an animation.
                while (animationState.animation != null) {
                    frames.withFrameNanos(animationState::frame)
                }
            } catch (e: CancellationException) {
                // A cancelled fling reports the velocity it still had.
                remaining.element = animationState.remainingVelocity
            } finally {
                // Runs on every exit path, so the fling is stopped even when a non-cancellation
                // exception propagates.
                animationState.cancel()
            }
            remaining.element
        }

    suspend fun onScrollStopped(velocityPx: Float) {
        // False only when maxValue <= value <= 0; then overscroll gets no fling transaction and
        // the full velocity goes to the nested fling.
        val canFling = engine.state.run { value < maxValue || value > 0 }
        val transaction = if (canFling) overscroll.beginFling(velocityPx) else null
        val nestedInput = transaction?.remainingVelocity ?: velocityPx
        // Returns the velocity still unused after the nested fling, and finishFling receives that
        // value.
        val consumed = performNestedFling(nestedInput)
        transaction?.also { overscroll.finishFling(it, consumed) }
    }

    /**
     * Example: velocity 1000, preFling takes 200, leaving 800; the fling leaves 100, so postFling
     * gets (700, 100); if it takes 60, 40 is returned.
     */
    suspend fun performNestedFling(velocity: Float): Float {
        val nested = flingHost.nested
        val preConsumed = nested.preFling(velocity)
        val available = velocity - preConsumed
        val left = doFlingAnimation(available)
        val postConsumed = nested.postFling(available - left, left)
        return left - postConsumed
    }

    fun scrollWithOverscroll(delta: Float, source: NativeVerticalScrollSource): Float {
        // Same scrollability test as onScrollStopped.
        val canBeOverscrolled = engine.state.run { value < maxValue || value > 0 }
        return if (canBeOverscrolled) overscroll.scroll(delta, source) { engine.dispatch(it, source) } else engine.dispatch(delta, source)
    }

    private suspend fun scrollWithoutOverscroll(block: suspend NativeVerticalDragScope.() -> Unit) {
        engine.state.mutate(MutatePriority.Default) {
            plainScrollScope.block()
        }
    }

    suspend fun semanticsScrollBy(logicalDelta: Float): Float {
        var consumedTotal = 0f
        scrollWithoutOverscroll {
            val scope = this
            val spec = spring<Float>()
            // Animates a 0-to-logicalDelta offset with a default spring.
            val animation = TargetBasedAnimation(spec, FloatToVector, 0f, logicalDelta, null)
            var startTime: Long? = null
            var done = false
            while (!done) {
                val scale = coroutineContext[MotionDurationScale.Key]
                val durationScale = scale?.scaleFactor ?: 1f
                check(durationScale >= 0f) { "negative scale factor" }
                frames.withFrameNanos { frameTimeNanos ->
                    val start = startTime ?: frameTimeNanos
                    startTime = start
                    // Scale 0 jumps to the spring's end; otherwise elapsed time is divided by the
                    // scale, so 16 ms at scale 2 plays as 8 ms.
                    val playTime = if (durationScale == 0f) animation.getDurationNanos() else ((frameTimeNanos - start) / durationScale).toLong()
                    val metaValue2 = animation.getValueFromNanos(playTime)
                    // Scroll scopes work in physical direction, the animation in logical direction.
                    val dragDelta = -scope.scrollBy(-(metaValue2 - consumedTotal))
                    consumedTotal += dragDelta
                    done = animation.isFinishedFromNanos(playTime)
                }
            }
        }
        return consumedTotal
    }

    suspend fun drag(block: suspend NativeVerticalDragScope.() -> Unit) {
        // Drags run at UserInput priority, unlike flings and semantic scrolls.
        engine.state.mutate(MutatePriority.UserInput) {
            dragScope.block()
        }
    }

    suspend fun pageKey(amount: Float) {
        // Page-key scrolls dispatch the amount directly, with no overscroll and no animation.
        engine.state.mutate(MutatePriority.UserInput) {
            engine.dispatch(amount, NativeVerticalScrollSource.USER_INPUT)
        }
    }

}
