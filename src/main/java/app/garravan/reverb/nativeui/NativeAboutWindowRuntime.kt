/*
 * Supplies a coroutine scope on the Android UI dispatcher whose frame clock and motion duration
 * scale come from this runtime. Frames wraps a pausable clock built on the main dispatcher's
 * clock. Setting started resumes or pauses that clock, and frames seen while not started run no
 * callback. close stops frames and cancels the scope.
 */
package app.garravan.reverb.nativeui

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import garravan.ui.MotionDurationScale
import garravan.ui.platform.AndroidUiDispatcher
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.runtime.PausableMonotonicFrameClock

class NativeAboutWindowRuntime(
    context: Context,
) : AutoCloseable {
    private val applicationContext = context.applicationContext
    /**
     * Built paused, so no frames reach the scope until started is first set true.
     */
    private val clock = PausableMonotonicFrameClock(
        checkNotNull(AndroidUiDispatcher.Main[MonotonicFrameClock])
    ).apply { pause() }
    internal val frames = Frames()
    val scope = CoroutineScope(
        AndroidUiDispatcher.Main +
            SupervisorJob() +
            frames +
            object : MotionDurationScale {
                // Read on every access, so a changed animator duration scale applies without
                // rebuilding the scope.
                override val scaleFactor: Float
                    get() = applicationContext.reverbAnimatorDurationScale()
            }
    )

    var started: Boolean = false
        set(value) {
            field = value
            if (value) clock.resume() else clock.pause()
        }

    override fun close() {
        started = false
        scope.cancel()
    }

    internal inner class Frames : MonotonicFrameClock {
        override suspend fun <R> withFrameNanos(onFrame: (Long) -> R): R {
            var result: R? = null
            var frameRun = false
            // Frames delivered while not started are skipped; wait for the next one.
            do {
                frameRun = false
                clock.withFrameNanos { nanos ->
                    if (started) {
                        result = onFrame(nanos)
                        frameRun = true
                    }
                }
            } while (!frameRun)
            // The loop exits only after onFrame has set result, so the cast holds even when R is
            // nullable.
            @Suppress("UNCHECKED_CAST")
            return result as R
        }
    }
}
