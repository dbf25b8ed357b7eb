/*
 * Builds a coroutine scope on the main UI dispatcher whose frame clock only delivers frames while
 * the runtime is started. It wraps the main dispatcher's clock in a pausable clock that starts
 * paused. setStarted(true) unpauses it and resumes any waiters, and setStarted(false) pauses it
 * again. The frames wrapper also checks the started flag, so a frame arriving after a stop is
 * dropped and the caller keeps waiting. close stops frames and then cancels the scope.
 */
package garravan.ui.components

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import garravan.ui.MotionDurationScale
import garravan.ui.graphics.Matrix
import garravan.ui.platform.AndroidUiDispatcher
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.runtime.PausableMonotonicFrameClock

/**
 * Coroutine runtime for a modal window, driven by a pausable frame clock that
 * starts out paused.
 */
class NativeModalWindowRuntime(context: Context) : AutoCloseable {
    private val applicationContext = context.applicationContext
    /**
     * checkNotNull throws at construction if the main dispatcher has no frame clock. The clock is
     * paused under its lock so no frame can be delivered before setStarted(true).
     */
    private val clock = PausableMonotonicFrameClock(
        checkNotNull(AndroidUiDispatcher.Main[MonotonicFrameClock.Key])
    ).apply { synchronized(lock) { paused = true } }
    internal val frames = object : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(
            onFrame: (frameTimeNanos: Long) -> R
        ): R {
            // Wait for frames until one has been handed to the caller.
            while (true) {
                var produced = false
                var frame: R? = null
                // If the runtime is stopped when the frame fires, onFrame is not run and the loop
                // waits for the next frame.
                clock.withFrameNanos { frameTimeNanos ->
                    if (started) {
                        frame = onFrame(frameTimeNanos)
                        produced = true
                    }
                }
                if (produced) {
                    @Suppress("UNCHECKED_CAST")
                    return frame as R
                }
            }
        }
    }

    private val duration = object : MotionDurationScale {
        override val scaleFactor: Float
            get() = Matrix.readCachedAnimatorDurationScale(applicationContext)
    }

    /**
     * Because of the SupervisorJob, one failing child does not cancel its siblings or the scope.
     */
    val scope: CoroutineScope =
        CoroutineScope(
            AndroidUiDispatcher.Main +
                SupervisorJob() +
                frames +
                duration
        )

    internal var started = false

    fun setStarted(started: Boolean) {
        this.started = started
        if (started) {
            // Waiters are taken under the lock but resumed outside it. The early return when the
            // clock is already unpaused keeps waiters from being resumed twice.
            val waiting = synchronized(clock.lock) {
                if (!clock.paused) return
                clock.paused = false
                val waiting = clock.waiting
                clock.waiting = null
                waiting
            }
            waiting?.forEach { it.resumeWith(Result.success(Unit)) }
        } else {
            synchronized(clock.lock) {
                clock.paused = true
            }
        }
    }

    override fun close() {
        // Frames are paused before the scope is cancelled.
        setStarted(false)
        scope.cancel()
    }
}
