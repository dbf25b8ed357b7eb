/*
 * Wraps the export call in a FutureTask so that a task finishing without ever running still frees
 * its snapshot. If started is false, as after cancellation before run, done() releases the
 * snapshot as unstarted. Otherwise the call's own cleanup owns the release.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

internal class TimelineSnapshotExportTask(
    private val started: AtomicBoolean,
    private val parentReleased: AtomicBoolean,
    private val onParentReleaseFailure: (Exception) -> Unit,
    private val snapshot: Closeable,
    private val releaseUnstarted: (Closeable) -> Unit,
    call: TimelineSnapshotExportCall
) : FutureTask<Unit>(call) {
    override fun done() {
        if (!started.get()) closeParentOnce(
            parentReleased,
            onParentReleaseFailure,
            snapshot,
            releaseUnstarted,
            false
        )
    }
}
