/*
 * Runs the callable as a FutureTask whose done hook passes the shared lock, latch and refs to
 * retireBufferedExport.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import kotlin.jvm.internal.Ref

internal class BufferedExportTask(
    private val lock: Any,
    private val ready: CountDownLatch,
    private val onReleaseFailure: (Exception) -> Unit,
    private val retired: Ref.BooleanRef,
    private val prepared: Ref.ObjectRef<Closeable?>,
    private val releaseUnclaimed: (Exception) -> Unit,
    callable: Callable<Unit>,
) : FutureTask<Unit>(callable) {
    /**
     * FutureTask calls done on normal completion, on exception and on cancellation, so this runs
     * even if call never ran.
     */
    override fun done() {
        retireBufferedExport(lock, ready, onReleaseFailure, retired, prepared, releaseUnclaimed)
    }
}

/**
 * Marks the export retired under lock, wakes any waiter on ready and closes a prepared resource
 * that nobody claimed; a failing close goes to releaseUnclaimed (or onReleaseFailure if that throws).
 */
internal fun retireBufferedExport(
    lock: Any,
    ready: CountDownLatch,
    onReleaseFailure: (Exception) -> Unit,
    retired: Ref.BooleanRef,
    prepared: Ref.ObjectRef<Closeable?>,
    releaseUnclaimed: (Exception) -> Unit,
) {
    val unclaimed = synchronized(lock) {
        retired.element = true
        prepared.element.also { prepared.element = null }
    }
    ready.countDown()
    try {
        unclaimed?.close()
    } catch (e: Exception) {
        try {
            releaseUnclaimed(e)
        } catch (failure: Exception) {
            runCatching { onReleaseFailure(failure) }
        }
    }
}
