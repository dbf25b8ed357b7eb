/*
 * Coroutine context element for a frame clock. Every implementation reports the shared Key, so a
 * context lookup with that key finds whichever clock was installed; withFrameNanos suspends until
 * the next frame and runs the frame callback with its time. The top-level withFrameNanos asks the
 * clock of the calling coroutine's context.
 */
package garravan.ui.runtime

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext

interface MonotonicFrameClock : CoroutineContext.Element {
    suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R

    override val key: CoroutineContext.Key<*> get() = Key

    companion object Key : CoroutineContext.Key<MonotonicFrameClock>
}

/** Waits for the next frame of the calling context's clock; a context without one fails. */
suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
    checkNotNull(coroutineContext[MonotonicFrameClock]) { "A MonotonicFrameClock is not available in this CoroutineContext." }
        .withFrameNanos(onFrame)
