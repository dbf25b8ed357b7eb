/*
 * Runs one export against a snapshot. It marks itself started, prepares, and opens a child stream
 * from the snapshot. It then either reports that there is no child or runs the child with a
 * callback that closes it. Parent and child release go through shared flags, so every exit path,
 * including failure, releases each resource exactly once.
 */
package app.garravan.reverb

import java.io.Closeable
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

internal class TimelineSnapshotExportCall(
    private val started: AtomicBoolean,
    private val prepare: () -> Unit,
    private val openChild: (Closeable) -> Closeable?,
    private val snapshot: Closeable,
    private val onNoChild: () -> Unit,
    private val runChild: (Closeable, () -> Unit) -> Unit,
    private val onFailure: (Exception) -> Unit,
    private val parentReleased: AtomicBoolean,
    private val onParentReleaseFailure: (Exception) -> Unit,
    private val releaseUnstarted: (Closeable) -> Unit,
    private val onChildFailure: (Exception) -> Unit
) : Callable<Unit> {
    override fun call() {
        // Publish before any export side effect so done/release ownership is unambiguous.
        started.set(true)
        // Holding the child in a Ref lets the early-close callback and the final cleanup see the
        // same stream.
        val child = Ref.ObjectRef<Closeable?>()
        val childReleased = AtomicBoolean(false)
        try {
            prepare()
            val stream = try {
                openChild(snapshot)
            } finally {
                // The parent is released as soon as openChild returns or throws, so the snapshot
                // is not held for the child's whole run.
                closeParentOnce(
                    parentReleased,
                    onParentReleaseFailure,
                    snapshot,
                    releaseUnstarted,
                    true
                )
            }
            child.element = stream
            // runChild may close the child early through the callback, and the final cleanup then
            // skips it.
            if (stream == null) onNoChild() else runChild(
                stream
            ) {
                closeChildOnce(
                    child,
                    childReleased,
                    onChildFailure
                )
            }
        } catch (error: Exception) {
            // This receives exceptions from prepare, openChild and runChild. Release errors go to
            // their own handlers instead.
            onFailure(error)
        } finally {
            // This repeats the early release for paths where it never ran. The shared flag makes
            // the repeat a no-op.
            closeParentOnce(
                parentReleased,
                onParentReleaseFailure,
                snapshot,
                releaseUnstarted,
                true
            )
            closeChildOnce(child, childReleased, onChildFailure)
        }
    }
}
