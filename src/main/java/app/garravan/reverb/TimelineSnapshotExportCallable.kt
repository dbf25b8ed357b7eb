/*
 * Marks the task started, opens a child from the snapshot, releases the snapshot right after that
 * attempt, and hands the child to useChild with a release callback; the finally block calls both
 * release helpers again with the same flags.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class TimelineSnapshotExportCallable(
    private val started: AtomicBoolean,
    private val beforeOpen: () -> Unit,
    private val openChild: (Closeable) -> Closeable?,
    private val snapshot: Closeable,
    private val onNullChild: () -> Unit,
    private val useChild: (Closeable, () -> Unit) -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val parentReleased: AtomicBoolean,
    private val onParentReleaseFailure: (Throwable) -> Unit,
    private val releaseUnstarted: (Closeable) -> Unit,
    private val onChildReleaseFailure: (Throwable) -> Unit,
) : Callable<Unit> {
    override fun call() {
        started.set(true)
        // A mutable holder, so the release callback and the finally block both see the child
        // assigned later.
        val childRef = Ref.ObjectRef<Closeable?>()
        val childReleased = AtomicBoolean(false)
        try {
            beforeOpen()
            childRef.element = try {
                openChild(snapshot)
            } finally {
                // Runs whether openChild returns or throws, so the snapshot is released before the
                // child is used.
                closeParentOnce(
                    parentReleased,
                    onParentReleaseFailure,
                    snapshot,
                    releaseUnstarted,
                    start = true,
                )
            }
            val child = childRef.element ?: run {
                onNullChild()
                return
            }
            useChild(child) { closeChildOnce(childRef, childReleased, onChildReleaseFailure) }
        } catch (t: Exception) {
            onFailure(t)
        } finally {
            closeParentOnce(parentReleased, onParentReleaseFailure, snapshot, releaseUnstarted, start = true)
            closeChildOnce(childRef, childReleased, onChildReleaseFailure)
        }
    }
}
