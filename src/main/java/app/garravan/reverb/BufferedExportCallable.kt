/*
 * Runs on a worker thread to consume a resource that another thread prepares. It waits on the
 * ready latch, then under the shared lock either takes the prepared Closeable and marks the
 * preparation retired, or throws if it was already retired or its preparation failed. A non-null
 * value goes to consume with a close callback, a null value goes to onNothingExported, and any
 * exception goes to onFailure. The producer stores its result under the same lock, so each
 * resource is either claimed here or seen as retired there.
 */
package app.garravan.reverb

import java.io.Closeable
import java.io.InterruptedIOException
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class BufferedExportCallable(
    private val started: AtomicBoolean,
    private val start: () -> Unit,
    private val ready: CountDownLatch,
    private val lock: Any,
    private val onNothingExported: () -> Unit,
    private val consume: (exported: Closeable, closeChild: () -> Unit) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val retired: Ref.BooleanRef,
    private val preparationFailure: Ref.ObjectRef<Exception?>,
    private val prepared: Ref.ObjectRef<Closeable?>,
    private val onReleaseFailure: (Exception) -> Unit,
    private val releaseUnclaimed: (Exception) -> Unit,
) : Callable<Unit> {
    override fun call() {
        // Set first, so whoever holds the flag sees the callable as started even if start throws
        // right away.
        started.set(true)
        val exported = Ref.ObjectRef<Closeable?>()
        val childClosed = AtomicBoolean()
        try {
            try {
                start()
                ready.await()
                // Claim the prepared resource, marking the preparation as retired.
                val exportedValue =
                    synchronized(lock) {
                        // A retired preparation is never consumed; it is reported as an
                        // interrupted I/O failure through onFailure instead.
                        if (retired.element) {
                            throw InterruptedIOException("Buffered export preparation retired")
                        }
                        val failure = preparationFailure.element
                        if (failure != null) {
                            throw failure
                        }
                        retired.element = true
                        prepared.element.also { prepared.element = null }
                    }
                exported.element = exportedValue
                val claimed = exported.element
                if (claimed != null) {
                    consume(claimed) { closeChildOnce(exported, childClosed, onReleaseFailure) }
                } else {
                    onNothingExported()
                }
            } catch (e: Exception) {
                onFailure(e)
            }
        } finally {
            // Runs on every exit path, after success or onFailure, so retirement and closing of
            // the claimed child happen whatever the outcome.
            retireBufferedExport(lock, ready, onReleaseFailure, retired, prepared, releaseUnclaimed)
            closeChildOnce(exported, childClosed, onReleaseFailure)
            // Clear any interrupt left on this worker thread.
            Thread.interrupted()
        }
    }
}
