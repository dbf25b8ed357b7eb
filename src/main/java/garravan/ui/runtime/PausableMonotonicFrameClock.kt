/*
 * Passes frames from another frame clock through a gate. While paused, withFrameNanos callers wait
 * in the waiting list; resume opens the gate and lets them on to the next frame.
 */
package garravan.ui.runtime

import kotlin.coroutines.Continuation
import kotlinx.coroutines.suspendCancellableCoroutine

class PausableMonotonicFrameClock(private val frameClock: MonotonicFrameClock) : MonotonicFrameClock {
    /** Guards paused and waiting. */
    val lock = Any()
    var paused = false
    var waiting: MutableList<Continuation<Unit>>? = null

    fun pause() {
        synchronized(lock) { paused = true }
    }

    /** Opens the gate and resumes, outside the lock, every caller that waited while paused. */
    fun resume() {
        val resumed = synchronized(lock) {
            if (!paused) return
            paused = false
            waiting.also { waiting = null }
        }
        resumed?.forEach { it.resumeWith(Result.success(Unit)) }
    }

    override suspend fun <R> withFrameNanos(onFrame: (frameTimeNanos: Long) -> R): R {
        if (synchronized(lock) { paused }) {
            suspendCancellableCoroutine<Unit> { continuation ->
                val parked = synchronized(lock) {
                    if (paused) (waiting ?: ArrayList<Continuation<Unit>>().also { waiting = it }).add(continuation)
                    paused
                }
                if (!parked) continuation.resumeWith(Result.success(Unit))
            }
        }
        return frameClock.withFrameNanos(onFrame)
    }
}
