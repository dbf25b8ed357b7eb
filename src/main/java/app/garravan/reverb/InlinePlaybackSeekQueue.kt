/*
 * Sends pointer events through a forest of branches in three ordered phases. First every branch
 * gets its event from the caller's factory. Then the INITIAL pass runs top-down and the MAIN pass
 * runs on the way back up. Then the FINAL pass runs top-down, and afterwards every cached event is
 * cleared. The pending and resume flags make a cancel() that arrives during a dispatch wait until
 * the dispatch ends. The companion helpers cancel branches, prune detached ones and drop released
 * pointers.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativePointerPhaseTree
import garravan.ui.input.phase.NativeViewPhasePointerNode

class InlinePlaybackSeekQueue {
    // True while dispatch() is running.
    var pending = false
    /**
     * Holds the root branch list. Both cancel() and dispatch() cast it to ArrayList of Branch, so
     * it must be set to such a list before either is called.
     */
    var queuedPosition: Any? = null
    // Set when cancel() is called during a dispatch; the cancel then runs once the dispatch ends.
    var resume = false

    /**
     * The roots are copied and the list is emptied before any node is cancelled, so cancellation
     * works from the snapshot while the queue already reads as empty.
     */
    fun cancel() {
        val branches = queuedPosition as ArrayList<NativePointerPhaseTree.Branch>
        if (pending) {
            resume = true
            return
        }
        val snapshot = branches.toList()
        branches.clear()
        cancelBranches(snapshot)
    }

    /**
     * Returns true only if at least one attached node with a non-empty change set received the
     * INITIAL pass.
     */
    fun dispatch(eventFor: (NativeViewPhasePointerNode, Set<Long>) -> NativeDragPointerEvent): Boolean {
        val branches = queuedPosition as ArrayList<NativePointerPhaseTree.Branch>
        var dispatched = false

        // Events are built once for the whole tree before any node receives one, so every pass of
        // this dispatch reuses the same event per branch.
        fun cache(branch: NativePointerPhaseTree.Branch) {
            branch.event = eventFor(branch.node, branch.pointers)
            val children = branch.children
            for (index in children.indices) {
                cache(children[index])
            }
        }

        fun clear(branch: NativePointerPhaseTree.Branch) {
            branch.event = null
            val children = branch.children
            for (index in children.indices) {
                clear(children[index])
            }
        }

        // A node's attached flag is checked again after each dispatch, because a node that
        // detaches during its INITIAL pass skips both its children and its MAIN pass. For root A
        // with child B the order is: A INITIAL, B INITIAL, B MAIN, A MAIN.
        fun initialAndMain(branch: NativePointerPhaseTree.Branch) {
            val node = branch.node
            if (node.attached) {
                // cache() set an event on every branch, so a null here throws an
                // IllegalStateException.
                val event = checkNotNull(branch.event)
                // An empty change set skips this node and its whole subtree for every pass.
                if (event.changes.isNotEmpty()) {
                    node.dispatch(event, NativePointerPass.INITIAL)
                    dispatched = true
                    if (node.attached) {
                        val children = branch.children
                        for (index in children.indices) {
                            initialAndMain(children[index])
                        }
                    }
                    if (node.attached) {
                        node.dispatch(event, NativePointerPass.MAIN)
                    }
                }
            }
        }

        // Runs only after every root has finished INITIAL and MAIN, and visits each parent before
        // its children.
        fun finalPass(branch: NativePointerPhaseTree.Branch) {
            val node = branch.node
            if (node.attached) {
                val event = checkNotNull(branch.event)
                if (event.changes.isNotEmpty()) {
                    node.dispatch(event, NativePointerPass.FINAL)
                    if (node.attached) {
                        val children = branch.children
                        for (index in children.indices) {
                            finalPass(children[index])
                        }
                    }
                }
            }
        }

        // This flag is raised before caching starts, so a cancel() triggered by any node during
        // the passes is deferred.
        pending = true
        try {
            for (index in branches.indices) {
                cache(branches[index])
            }
            for (index in branches.indices) {
                initialAndMain(branches[index])
            }
            for (index in branches.indices) {
                finalPass(branches[index])
            }
        } catch (error: Throwable) {
            pending = false
            for (index in branches.indices) {
                clear(branches[index])
            }
            if (resume) {
                resume = false
                try {
                    cancel()
                } catch (cancelError: Throwable) {
                    if (cancelError !== error) {
                        error.addSuppressed(cancelError)
                    }
                }
            }
            throw error
        }
        // The normal path mirrors the failure path: clear the events, then run the deferred
        // cancel, whose failure propagates to the caller.
        pending = false
        for (index in branches.indices) {
            clear(branches[index])
        }
        if (resume) {
            resume = false
            cancel()
        }
        return dispatched
    }

    companion object {
        // Cancels every node of the given branches; the first failure is rethrown with later ones suppressed.
        @JvmStatic
        fun cancelBranches(branches: List<NativePointerPhaseTree.Branch>) {
            var error: Throwable? = null

            // Children are cancelled before their parent. Each event is cleared before
            // node.cancel(), so it ends up null even when cancel throws.
            fun cancelBranch(branch: NativePointerPhaseTree.Branch) {
                val children = branch.children
                for (index in children.indices) {
                    cancelBranch(children[index])
                }
                branch.event = null
                try {
                    branch.node.cancel()
                } catch (e: Throwable) {
                    val first = error
                    if (first == null) {
                        error = e
                    } else if (e !== first) {
                        first.addSuppressed(e)
                    }
                }
            }

            for (branch in branches) {
                cancelBranch(branch)
            }
            error?.let { throw it }
        }

        // Removes detached branches, collecting them into a lazily created list.
        @JvmStatic
        fun pruneDetached(
            detached: Ref.ObjectRef<MutableList<NativePointerPhaseTree.Branch>?>,
            branches: ArrayList<NativePointerPhaseTree.Branch>,
        ) {
            // A detached branch is removed with its whole subtree, and its children are not
            // visited. The list is created only on the first removal, so the holder stays null
            // when nothing was detached.
            val iterator = branches.iterator()
            while (iterator.hasNext()) {
                val branch = iterator.next()
                if (!branch.node.attached) {
                    iterator.remove()
                    val removed = detached.element ?: ArrayList<NativePointerPhaseTree.Branch>().also { detached.element = it }
                    removed.add(branch)
                    continue
                }
                pruneDetached(detached, branch.children)
            }
        }

        // Drops the released pointers and removes branches left without pointers.
        @JvmStatic
        fun releaseIn(released: LinkedHashSet<Long>, branches: ArrayList<NativePointerPhaseTree.Branch>) {
            // Children are processed before the parent's own check. A parent is removed only when
            // its own pointer set is empty, whatever happens to its children. Example: pointers
            // {1,2} with {1,2} released empties the set, so the branch and its subtree are
            // removed. With {1} released the branch stays with {2}.
            val iterator = branches.iterator()
            while (iterator.hasNext()) {
                val branch = iterator.next()
                branch.pointers.removeAll(released)
                releaseIn(released, branch.children)
                if (branch.pointers.isEmpty()) {
                    iterator.remove()
                }
            }
        }
    }
}
