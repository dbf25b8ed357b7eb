/*
 * Drives vertical scrolling through a MutatorMutex: drags, decay flings and spring-animated
 * scrolls. Drags go through the overscroll handler unless the content cannot scroll, while flings
 * and animations dispatch straight to the engine. A fling at stop time passes through the
 * overscroll fling, the nested pre-fling, the own decay fling and the nested post-fling, and the
 * leftover is handed back to the overscroll. Animated work runs under a default-priority mutate
 * and advances one step per frame of the clock.
 */
package garravan.ui.scroll

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.coroutineScope
import garravan.ui.MotionDurationScale
import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec
import garravan.ui.animation.core.FloatToVector
import garravan.ui.animation.core.TargetBasedAnimation
import garravan.ui.animation.core.spring
import garravan.ui.foundation.MutatePriority
import garravan.ui.foundation.MutatorMutex
import garravan.ui.runtime.MonotonicFrameClock

/**
 * Every method casts engine.currentMutator to NativeVerticalScrollState, so the engine's current
 * mutator must be of that type whenever any of them runs.
 */
class NativeVerticalScrollOwner(
    val engine: MutatorMutex,
    val decay: SplineBasedFloatDecayAnimationSpec,
    val frames: MonotonicFrameClock,
    val flingHost: NativeVerticalViewportOwner,
    val overscroll: NativeVerticalOverscroll,
) {
    /** When set, page keys scroll the state directly instead of dispatching through the engine. */
    var localPageScroll: Boolean = false

    val dragScope: (Float) -> Float =
        { pixels ->
            scrollWithOverscroll(
                pixels,
                NativeVerticalScrollSource.USER_INPUT,
            )
        }

    val plainScrollScope: (Float) -> Float =
        { pixels ->
            engine.dispatch(
                pixels,
                NativeVerticalScrollSource.USER_INPUT,
            )
        }

    /** Runs the decay fling and returns the velocity it could not consume. */
    suspend fun doFlingAnimation(
        availablePhysicalY: Float,
    ): Float {
        var result = availablePhysicalY

        (engine.currentMutator as NativeVerticalScrollState).scrollMutex.mutate(MutatePriority.Default) {
            // The fling runs in logical direction, which is opposite to the physical one.
            result = -performDefaultFling(-availablePhysicalY)
        }
        return result
    }

    private suspend fun performDefaultFling(
        logicalVelocity: Float,
    ): Float = coroutineScope {
        val durationScale = coroutineContext[MotionDurationScale]
        var velocityLeft = logicalVelocity
        // The delta callback scrolls through the plain scope and so skips overscroll. The velocity
        // callback keeps velocityLeft current, so velocityLeft is the result when the fling ends
        // normally.
        val fling = NativeVerticalFling(
            decay,
            { delta -> plainScrollScope(delta as Float) },
            { velocity -> velocityLeft = velocity as Float },
        )
        val frameCallback: (Long) -> Unit =
            { frameTimeNanos -> fling.frame(durationScale?.scaleFactor ?: 1f, frameTimeNanos) }
        fling.start(logicalVelocity)
        try {
            // The current scale is read but not used here.
            if (fling.animation != null && durationScale != null) durationScale.scaleFactor
            while (fling.animation != null) {
                frames.withFrameNanos(frameCallback)
            }
        } catch (e: CancellationException) {
            // On cancellation the fling's own remaining velocity is taken, and the exception is
            // not rethrown, so the function still returns a value.
            velocityLeft = fling.remainingVelocity
        } finally {
            fling.cancel()
        }
        velocityLeft
    }

    /**
     * Starts an overscroll fling while the content can scroll, runs the nested fling with the
     * velocity that is left, and hands the result back to the overscroll fling.
     */
    suspend fun onScrollStopped(
        availableVelocity: Float,
    ) {
        val scrollModel = engine.currentMutator as NativeVerticalScrollState
        // This is true unless value is both at or above maxValue and at or below zero, for example
        // maxValue 0 and value 0; only then is the overscroll fling skipped.
        val inOverscroll =
            scrollModel.value < scrollModel.maxValue || scrollModel.value > 0
        val overscrollFling =
            if (inOverscroll) {
                overscroll.beginFling(availableVelocity)
            } else {
                null
            }
        val velocity =
            overscrollFling?.remainingVelocity ?: availableVelocity
        // The value returned here is the velocity still left after the nested fling, and that is
        // what finishFling receives.
        val consumedVelocity = performNestedFling(velocity)
        if (overscrollFling != null) {
            overscroll.finishFling(overscrollFling, consumedVelocity)
        }
    }

    suspend fun performNestedFling(
        velocity: Float,
    ): Float {
        val viewport = flingHost.viewport
        // For example, with velocity 1000 preFling takes 200, so 800 remains; if the own fling
        // leaves 300, postFling is told that 500 was used and 300 is available; if it takes 100,
        // 200 is returned.
        val preConsumed = viewport.nested.preFling(velocity)
        val available = velocity - preConsumed
        val ownResidual = doFlingAnimation(available)
        val postConsumed = viewport.nested.postFling(available - ownResidual, ownResidual)
        return ownResidual - postConsumed
    }

    /** Routes the delta through the overscroll while the content can scroll. */
    fun scrollWithOverscroll(
        pixels: Float,
        source: NativeVerticalScrollSource,
    ): Float {
        val scrollState = engine.currentMutator as NativeVerticalScrollState
        // This is the same test as in onScrollStopped: the delta bypasses overscroll only when
        // value is at or above maxValue and at or below zero.
        val inOverscroll =
            scrollState.value < scrollState.maxValue || scrollState.value > 0
        return if (inOverscroll) {
            // The overscroll handler gets the whole delta and a callback that sends the available
            // part to the engine.
            overscroll.scroll(
                delta = pixels,
                source = source,
            ) { available ->
                engine.dispatch(available, source)
            }
        } else {
            engine.dispatch(pixels, source)
        }
    }

    /** Runs a whole user drag under one user-input mutation; each delta goes through dragScope. */
    suspend fun drag(block: suspend ((Float) -> Float) -> Unit) {
        (engine.currentMutator as NativeVerticalScrollState).scrollMutex.mutate(MutatePriority.UserInput) {
            block(dragScope)
        }
    }

    /** Runs the block with the plain scroll scope under a default-priority mutation. */
    suspend fun scrollWithoutOverscroll(
        reset: suspend ((Float) -> Float) -> Unit,
    ) {
        (engine.currentMutator as NativeVerticalScrollState).scrollMutex.mutate(MutatePriority.Default) {
            reset(plainScrollScope)
        }
    }

    /** Animates a scroll by the given distance with a spring and returns the distance consumed. */
    suspend fun semanticsScrollBy(
        logicalDelta: Float,
    ): Float {
        var consumedTotal = 0f
        (engine.currentMutator as NativeVerticalScrollState).scrollMutex.mutate(MutatePriority.Default) {
            // The spring runs from 0 to logicalDelta, so its value is the total distance to have
            // scrolled so far.
            val animation = TargetBasedAnimation(spring<Float>(), FloatToVector, 0f, logicalDelta, null)
            val time = ScrollPlayTime()
            val durationScale = coroutineContext[MotionDurationScale]
            // The current scale is read but not used here.
            if (durationScale != null) durationScale.scaleFactor
            var finished = false
            // Each frame dispatches the gap between the animated value and what has already been
            // consumed, so any shortfall is retried: with a target of 100, value 40 may consume
            // only 30, and then value 70 dispatches 40.
            val frameCallback: (Long) -> Unit = { frameTimeNanos ->
                val playTimeNanos = time.advance(durationScale?.scaleFactor ?: 1f, frameTimeNanos)
                val current = animation.getValueFromNanos(playTimeNanos)
                consumedTotal += plainScrollScope(current - consumedTotal)
                finished = animation.isFinishedFromNanos(playTimeNanos)
            }
            // Frames keep coming until the spring reports that it has finished at the current play
            // time.
            while (!finished) {
                frames.withFrameNanos(frameCallback)
            }
        }
        return consumedTotal
    }
}
