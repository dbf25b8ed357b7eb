/*
 * Releases the view's back lease by closing it, or by shutting down and awaiting an executor other
 * than the common pool.
 */
package app.garravan.reverb.nativeui

import java.util.concurrent.ExecutorService
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit

class NativeIncidentsScreenRelease(private val view: NativeIncidentsScreenView) : () -> Unit {
    /**
     * A first interrupt triggers shutdownNow; waiting continues until termination, then the
     * interrupt flag is restored.
     */
    override fun invoke() { view.backLease?.run { if (this is AutoCloseable) close() else if (this is ExecutorService && this !== ForkJoinPool.commonPool() && !isTerminated) { shutdown(); var interrupted = false; while (!isTerminated) try { if (awaitTermination(1, TimeUnit.DAYS)) break } catch (_: InterruptedException) { if (!interrupted) shutdownNow(); interrupted = true }; if (interrupted) Thread.currentThread().interrupt() } } }
}
