/*
 * Collects render requests so that all requests arriving before the next frame of the scope's
 * clock lead to one render after that frame, which is skipped if close has already run.
 */
package app.garravan.reverb

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import garravan.ui.runtime.MonotonicFrameClock

class NativeRangeUiInvalidation(
    scope: CoroutineScope,
    val render: () -> Unit,
) : AutoCloseable {
    val frames = requireNotNull(scope.coroutineContext[MonotonicFrameClock.Key]) {
        "Range UI invalidation requires its owning window's frame clock"
    }
    val closed = AtomicBoolean(false)
    /**
     * Conflated, so repeated requests before the loop wakes collapse into one pending request.
     */
    val requests = Channel<Unit>(Channel.CONFLATED)
    val job = scope.launch {
        for (request in requests) {
            frames.withFrameNanos { }
            // Coalesce every request that arrived while waiting for the frame.
            while (requests.tryReceive().isSuccess) {
            }
            if (!closed.get()) render()
        }
    }

    /** Asks for one render on the next frame; requests after close are dropped. */
    fun request() {
        if (!closed.get()) requests.trySend(Unit)
    }

    override fun close() {
        // compareAndSet makes repeated close calls no-ops.
        if (!closed.compareAndSet(false, true)) return
        requests.close()
        job.cancel()
    }
}
