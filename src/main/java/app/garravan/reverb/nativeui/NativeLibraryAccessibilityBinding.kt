/*
 * Connects a library screen's content to window text accessibility and keeps per-view
 * accessibility leases in step with the view tree. Construction binds the content's text with a
 * callback that re-runs refresh. It also takes the owner's cursor and a geometry built over the
 * same source clip. Each refresh updates the text, the list lease's children and the viewport
 * boundary text, then walks the view tree to lease any toolbar view not yet leased. Close is
 * one-way, and refresh afterwards fails its check.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.NativeTextSemanticsClipPolicy

import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.NativeLibraryChildAdmitter
import app.garravan.reverb.NativeVerticalScrollAccessibilityBinding
import app.garravan.reverb.NativeWindowScrollAccessibilityEvents
import java.util.Collections
import java.util.IdentityHashMap
import garravan.ui.text.view.NativeSourceAccessibilityNode

class NativeLibraryAccessibilityBinding(
    val content: ReverbLibraryScreenContent,
    owner: NativeWindowTextAccessibilityOwner,
    val sourceNode: (View) -> NativeSourceAccessibilityNode,
    val scrollEvents: NativeWindowScrollAccessibilityEvents,
    val admitChildren: NativeLibraryChildAdmitter,
) : AutoCloseable {
    /**
     * Any refresh the text binding asks for runs the whole refresh below, so list, viewport and
     * toolbar state follow text changes.
     */
    val text = owner.bindContent(
        content = content,
        clip = NativeTextSemanticsClipPolicy(content::sourceClip),
        sourceNode = sourceNode,
    ) { refresh() }
    val cursor = owner.cursor
    val geometry = owner.geometry(
        ContentGeometryLambda(content, NativeTextSemanticsClipPolicy(content::sourceClip), owner),
    )
    /**
     * Keyed by identity, so each toolbar view object gets one lease however its equals behaves;
     * values are closed as AutoCloseable.
     */
    val toolbarLeases = IdentityHashMap<View, Any>()
    var list: ReverbLibraryRecyclerView? = null
    var listLease: NativeLibraryRecyclerAccessibility? = null
    var empty: NativeVerticalViewport? = null
    var emptyLease: NativeVerticalScrollAccessibilityBinding? = null
    var closed = false

    fun refresh() {
        check(!closed)
        text.refresh()
        listLease?.refreshChildren()
        content.verticalViewport?.visitBoundaries { it.refreshText() }
        // Existing leases are kept, so repeated refreshes lease only toolbars that appeared since
        // the last pass.
        refreshToolbarVisit(Collections.newSetFromMap(IdentityHashMap()), this, content.root)
    }

    // Closes every lease; the first failure is rethrown with later ones suppressed into it.
    override fun close() {
        // Marked closed before any step, so a second close returns at once even if this one
        // throws.
        if (closed) return
        closed = true
        var closeError: Throwable? = null
        try {
            text.close()
        } catch (error: Throwable) {
            // The identity check matters because addSuppressed rejects a throwable suppressing
            // itself.
            if (closeError == null) closeError = error else if (closeError !== error)
                closeError.addSuppressed(error)
        }
        // Snapshot then clear, so the map ends empty even if a lease throws, and every lease is
        // still tried.
        val leases = toolbarLeases.values.toList()
        toolbarLeases.clear()
        for (closeable in leases) try {
            (closeable as AutoCloseable).close()
        } catch (error: Throwable) {
            if (closeError == null) closeError = error else if (closeError !== error)
                closeError.addSuppressed(error)
        }
        try {
            listLease?.close()
        } catch (error: Throwable) {
            if (closeError == null) closeError = error else if (closeError !== error)
                closeError.addSuppressed(error)
        }
        listLease = null
        list = null
        try {
            emptyLease?.close()
        } catch (error: Throwable) {
            if (closeError == null) closeError = error else if (closeError !== error)
                closeError.addSuppressed(error)
        }
        emptyLease = null
        empty
            ?.apply {
                setSourceAccessibilityNode(null)
                setSourceAccessibilityChildren(null)
            }
        empty = null
        closeError?.let { first -> throw first }
    }

    companion object {
        /**
         * Toolbar types are matched before ViewGroup, so a toolbar is leased as one leaf and its
         * children are not walked.
         */
        fun refreshToolbarVisit(
            visited: MutableSet<View>,
            binding: NativeLibraryAccessibilityBinding,
            view: View,
        ): Unit = when (view) {
            is ReverbAppTopBarView -> refreshToolbar(visited, binding, view)
            is ReverbTopBarIconAction -> refreshToolbar(visited, binding, view)
            is ViewGroup -> {
                for (index in 0 until view.childCount) {
                    refreshToolbarVisit(visited, binding, view.getChildAt(index))
                }
            }
            else -> Unit
        }

        inline fun refreshToolbar(
            visited: MutableSet<View>,
            binding: NativeLibraryAccessibilityBinding,
            view: View,
        ) {
            visited.add(view)
            if (!binding.toolbarLeases.containsKey(view)) {
                // The error branch is reached only when this is called directly with another view
                // type.
                binding.toolbarLeases[view] = when (view) {
                    is ReverbAppTopBarView -> view.bindAccessibility(
                        cursor = binding.cursor,
                        geometry = binding.geometry,
                        sourceNode = binding.sourceNode,
                        refreshParent = null,
                    )
                    is ReverbTopBarIconAction -> view.bindAccessibility(
                        cursor = binding.cursor,
                        geometry = binding.geometry,
                        sourceNode = binding.sourceNode,
                    )
                    else -> error("Unsupported toolbar leaf")
                }
            }
        }
    }
}
