/*
 * Retries a boot-time resume with growing delays until it is disallowed, hits a permission
 * failure, passes its deadline or is closed. start watches the window, posting each change through
 * enqueue, and then calls attempt, which schedules its own next run on a timer. While the window
 * is unavailable, attempts launch nothing and the delay stays the same. end runs only once and
 * passes cleanup and the ended callback to enqueue.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal class BootResumeRetry(
    private val enqueue: (() -> Unit) -> Unit,
    private val schedule: (Long, () -> Unit) -> Closeable,
    private val watchWindow: ((Boolean) -> Unit) -> Closeable,
    private val windowReady: () -> Boolean,
    private val allowed: () -> Boolean,
    private val durableIntentEnabled: () -> Boolean,
    private val launch: (Long, () -> Boolean, () -> Unit) -> Unit,
    private val report: (Exception) -> Unit,
    private val permissionFailure: () -> BootResumeFailure?,
    private val attempting: (Long) -> Unit,
    private val ended: (BootResumeFailure?) -> Unit,
    private val nowMillis: () -> Long,
) : Closeable {
    private val closed = AtomicBoolean(false)
    @Volatile private var deadline: Long? = null
    private var delayMillis = 1_000L
    private var timer: Closeable? = null
    /**
     * Incremented on every attempt, so a replaced timer that still fires sees an old revision and
     * does nothing.
     */
    private var timerRevision = 0L
    private var waitingForWindow = true
    private var windowWatch: Closeable? = null

    fun start() {
        windowWatch = watchWindow { unavailable -> enqueue { onWindowChanged(unavailable) } }
        attempt()
    }

    override fun close() {
        end(null)
    }

    private fun attempt() {
        timerRevision++
        timer?.close()
        timer = null
        try {
            if (retireIfNecessary()) return
            if (!durableIntentEnabled()) {
                end(null)
                return
            }
            waitingForWindow = !windowReady()
            val started = deadline == null
            // The one-minute deadline only starts once the window is ready.
            val activeDeadline =
                deadline
                    ?: if (waitingForWindow) {
                        // With no deadline and no ready window, no timer is scheduled, so only a
                        // later ready-window event restarts attempts.
                        return
                    } else {
                        (nowMillis() + 60_000L).also { deadline = it }
                    }
            if (retireIfNecessary()) return
            if (!waitingForWindow) launch(activeDeadline, ::current, ::close)
            // started is true only when this call created the deadline, so attempting is reported
            // once.
            if (started && current()) attempting(activeDeadline)
            val revision = timerRevision
            val delay = delayMillis
            val remaining = activeDeadline - nowMillis()
            // The wait never goes past the deadline. For example, a delay of 8000 with 3000 ms
            // left waits 3000, and that attempt then retires with TIMEOUT.
            timer =
                schedule(
                    minOf(delay, remaining.coerceAtLeast(0))
                ) {
                    if (timerRevision == revision) attempt()
                }
            // Exponential backoff, capped at 15 seconds.
            if (!waitingForWindow) {
                // Successive delays are 1, 2, 4 and 8 seconds, then 15 seconds from then on.
                delayMillis =
                    (delayMillis * 2)
                        .coerceAtMost(15_000L)
            }
        } catch (error: Exception) {
            end(BootResumeFailure.UNEXPECTED)
            report(error)
        }
    }

    private fun onWindowChanged(unavailable: Boolean) {
        try {
            if (retireIfNecessary()) return
            if (!unavailable && windowReady()) {
                if (waitingForWindow) attempt()
            } else {
                waitingForWindow = true
            }
        } catch (error: Exception) {
            end(BootResumeFailure.UNEXPECTED)
            report(error)
        }
    }

    private fun current(): Boolean = !closed.get() && allowed() && failure() == null

    private fun end(failure: BootResumeFailure?) {
        // compareAndSet means only the first caller's failure reaches ended. Later calls,
        // including close, do nothing.
        if (closed.compareAndSet(false, true)) {
            enqueue {
                windowWatch?.close()
                windowWatch = null
                timer?.close()
                timer = null
                ended(failure)
            }
        }
    }

    /**
     * A permission failure wins over TIMEOUT, and TIMEOUT is possible only after the deadline has
     * been set.
     */
    private fun failure(): BootResumeFailure? =
        permissionFailure()
            ?: deadline?.takeIf { nowMillis() >= it }?.let { BootResumeFailure.TIMEOUT }

    private fun retireIfNecessary(): Boolean = when {
        closed.get() -> true
        !allowed() -> {
            end(null)
            true
        }
        failure()?.also(::end) != null -> true
        else -> false
    }

}
