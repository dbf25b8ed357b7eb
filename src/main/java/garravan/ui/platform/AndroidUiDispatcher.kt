/*
 * The main-thread context for the toolkit's coroutines: the main dispatcher plus a frame clock
 * whose withFrameNanos resumes on the main thread's next Choreographer frame.
 */
package garravan.ui.platform

import android.view.Choreographer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import garravan.ui.runtime.MonotonicFrameClock

object AndroidUiDispatcher {
    private object ChoreographerFrameClock : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R =
            suspendCancellableCoroutine { continuation ->
                val callback = Choreographer.FrameCallback { nanos -> continuation.resumeWith(runCatching { onFrame(nanos) }) }
                val choreographer = Choreographer.getInstance()
                choreographer.postFrameCallback(callback)
                continuation.invokeOnCancellation { choreographer.removeFrameCallback(callback) }
            }
    }

    val Main: CoroutineContext = Dispatchers.Main + ChoreographerFrameClock
}
