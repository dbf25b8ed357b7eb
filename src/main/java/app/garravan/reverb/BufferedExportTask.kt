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
