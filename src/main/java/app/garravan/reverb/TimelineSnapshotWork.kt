/*
 * Provides exactly-once release helpers for a parent snapshot and its child stream, plus a
 * background path for releasing snapshots that were never started. Each helper claims its
 * AtomicBoolean before closing, so repeated or racing calls close nothing twice.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * SupervisorJob keeps one failed release from cancelling releases launched later on this IO scope.
 */
private val timelineSnapshotCleanupScope = CoroutineScope(
    SupervisorJob() + Dispatchers.IO
)

internal fun closeParentOnce(
    released: AtomicBoolean,
    onParentReleaseFailure: (Exception) -> Unit,
    snapshot: Closeable,
    releaseUnstarted: (Closeable) -> Unit,
    start: Boolean
) {
    // The flag is claimed before the close is attempted, so a close that throws is still never
    // retried. The start flag chooses close() over releaseUnstarted.
    if (released.compareAndSet(false, true)) {
        try {
            if (start) snapshot.close()
            else releaseUnstarted(snapshot)
        } catch (error: Exception) {
            // runCatching stops a throwing failure handler from escaping the release path.
            runCatching {
                onParentReleaseFailure(error)
            }
        }
    }
}

internal fun closeChildOnce(
    child: Ref.ObjectRef<Closeable?>,
    childReleased: AtomicBoolean,
    onChildFailure: (Exception) -> Unit
) {
    // A child that was never opened needs no release and leaves the flag unset.
    val current = child.element ?: return
    if (childReleased.compareAndSet(false, true)) {
        try {
            current.close()
        } catch (error: Exception) {
            runCatching {
                onChildFailure(error)
            }
        }
    }
}

internal fun releaseTimelineSnapshotOffMain(
    snapshot: Closeable,
    releaseUnstarted: (Closeable) -> Unit
) {
    // Fire-and-forget: the caller does not wait for the release, and nothing reports when it
    // finishes.
    timelineSnapshotCleanupScope.launch {
        releaseUnstarted(snapshot)
    }
}
