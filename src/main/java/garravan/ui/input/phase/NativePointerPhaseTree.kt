/*
 * Keeps a forest of branches, each pairing a node with the pointer ids it tracks, and runs one
 * round of pointer passes over it. dispatch first builds and caches an event for every branch. It
 * then sends Initial on the way down and Main on the way back up each branch, and after that sends
 * Final top-down. Finally it drops the cached events. A cancel requested during a round waits
 * until the round ends, while release and pruneDetached trim branches by pointer ownership or
 * attachment.
 */
package garravan.ui.input.phase

import kotlin.jvm.internal.Ref
import app.garravan.reverb.PointerId
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.NativeDragPointerEvent

/**
 * Tree of native pointer phase nodes that dispatches the Initial, Main and Final
 * passes to each branch in order.
 */
class NativePointerPhaseTree {
    val roots = ArrayList<Branch>()
    private var dispatching = false
    /**
     * Set by cancel() while a round is running, so the tree is not cleared under the passes'
     * iteration.
     */
    private var cancelAfterDispatch = false

    class Branch(
        val node: NativeViewPhasePointerNode
    ) {
        val pointers = linkedSetOf<PointerId>()
        val children = ArrayList<Branch>()
        var event: NativeDragPointerEvent? = null
    }

    fun dispatch(
        eventFor: (NativeViewPhasePointerNode, LinkedHashSet<PointerId>) -> NativeDragPointerEvent
    ): Boolean {
        // Every event is built before any node runs, so Initial, Main and Final for a branch all
        // reuse the same event.
        roots.forEach { branch -> dispatchCache(eventFor, branch) }
        val dispatched = Ref.BooleanRef()
        dispatching = true
        try {
            roots.forEach { root -> dispatchInitialAndMain(dispatched, root) }
            roots.forEach(::dispatchFinal)
        } finally {
            dispatching = false
            roots.forEach(::dispatchClear)
            if (cancelAfterDispatch) {
                cancelAfterDispatch = false
                cancel()
            }
        }
        // True only if at least one branch received the Initial pass.
        return dispatched.element
    }

    private fun dispatchCache(
        eventFor: (NativeViewPhasePointerNode, LinkedHashSet<PointerId>) -> NativeDragPointerEvent,
        branch: Branch
    ) {
        branch.event = eventFor(branch.node, branch.pointers)
        branch.children.forEach { child -> dispatchCache(eventFor, child) }
    }

    // Marks the ref once any attached branch with changes has received the Initial pass.
    private fun dispatchInitialAndMain(
        handledRef: Ref.BooleanRef,
        branch: Branch
    ) {
        if (!branch.node.attached) return
        val event = checkNotNull(branch.event)
        // An event with no changes skips this node and its whole subtree.
        if (event.changes.isEmpty()) return

        branch.node.dispatch(event, NativePointerPass.INITIAL)
        handledRef.element = true
        // Re-checked because the Initial handler may detach the node, in which case its children
        // and its own Main pass are skipped.
        if (branch.node.attached) {
            branch.children.forEach { child -> dispatchInitialAndMain(handledRef, child) }
        }
        if (branch.node.attached) {
            branch.node.dispatch(event, NativePointerPass.MAIN)
        }
    }

    private fun dispatchFinal(branch: Branch) {
        if (!branch.node.attached) return
        val event = checkNotNull(branch.event)
        if (event.changes.isEmpty()) return
        branch.node.dispatch(event, NativePointerPass.FINAL)
        // The Final handler may detach the node, which stops descent into its children.
        if (!branch.node.attached) return
        branch.children.forEach(::dispatchFinal)
    }

    private fun dispatchClear(branch: Branch) {
        branch.event = null
        branch.children.forEach(::dispatchClear)
    }

    fun release(
        pointerIds: LinkedHashSet<PointerId>
    ) {
        releaseIn(pointerIds, roots)
    }

    private fun releaseIn(pointerIds: LinkedHashSet<PointerId>, branches: ArrayList<Branch>) {
        val iterator = branches.iterator()
        while (iterator.hasNext()) {
            val branch = iterator.next()
            branch.pointers.removeAll(pointerIds)
            releaseIn(pointerIds, branch.children)
            // Removal looks only at this branch's own pointers, so any children still holding
            // pointers go with it, without being cancelled.
            if (branch.pointers.isEmpty()) iterator.remove()
        }
    }

    fun cancel() {
        // Called during a round, the cancel is only recorded and then replayed in dispatch's
        // finally block.
        if (dispatching) {
            cancelAfterDispatch = true
            return
        }
        roots.forEach(::cancelBranch)
        roots.clear()
    }

    fun pruneDetached(): Boolean {
        prune(roots)
        return roots.isNotEmpty()
    }

    private fun prune(branches: ArrayList<Branch>) {
        val iterator = branches.iterator()
        while (iterator.hasNext()) {
            val branch = iterator.next()
            if (!branch.node.attached) {
                // A detached branch cancels its whole subtree and is removed, and its children are
                // not examined separately.
                cancelBranch(branch)
                iterator.remove()
            } else {
                prune(branch.children)
            }
        }
    }

    private fun cancelBranch(branch: Branch) {
        // Children are cancelled before their parent.
        branch.children.forEach(::cancelBranch)
        branch.node.cancel()
    }
}
