/*
 * Connects an incidents screen view to a pointer hit-testing tree. The root layout has one child,
 * which wraps the view's pointer content. Each descendant view gets a lazily created Layout,
 * cached by identity, that supplies its pointer nodes: a click node for click hosts, a do-nothing
 * node for content and group layouts, and observer and drag nodes for the current list. `refresh`
 * is installed as the view's membership listener; it swaps the list scroll owner when the list
 * instance changes and drops layouts whose views have left the content. `close` unregisters the
 * listener, closes the owner and retires every layout, and throws the first failure with the rest
 * suppressed.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.ViewGroup

import app.garravan.reverb.NativeClickPhaseHost
import app.garravan.reverb.NativeClickPhaseNode
import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

import java.util.IdentityHashMap
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope

import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.input.phase.NativePointerLayerShape

internal class NativeIncidentsPointerBinding(
    private val view: NativeIncidentsScreenView,
    private val geometry: NativeWindowPointerCoordinates,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val parentInterested: (NativeDragPointerChange) -> Boolean,
) : AutoCloseable {
    /**
     * Keyed by identity so views are matched by instance. Entries are created lazily while walking
     * children and removed by `refresh` or by a layout's detach listener.
     */
    private val layouts = IdentityHashMap<View, Layout>()
    private var listView: ReverbLibraryRecyclerView? = null
    private var listScroll: NativeLibraryScrollOwner? = null
    private var closed = false

    /**
     * Reports zero for every pre- and post-scroll and fling, so nothing is taken before or after
     * the list's own scrolling.
     */
    private val nested = object : NativeVerticalNestedHost {
        override fun preScroll(available: Float, source: NativeVerticalScrollSource) = 0f
        override fun postScroll(consumed: Float, available: Float, source: NativeVerticalScrollSource) = 0f
        override suspend fun preFling(available: Float) = 0f
        override suspend fun postFling(consumed: Float, available: Float) = 0f
    }

    val layout: NativeViewPointerHitLayout = object : NativeViewPointerHitLayout {
        // Refreshing on every read keeps the list owner and the cached layouts current before hit
        // testing walks the children.
        override val childrenInHitOrder: List<NativeViewPointerHitLayout> get() {
            refresh()
            val content = view.pointerContent ?: return emptyList()
            return listOf(layouts.getOrPut(content) { Layout(content) })
        }
        // 48 scaled by density; at density 2.5 the minimum target is 120 by 120 pixels.
        override val minimumTouchTarget get() = Size(view.pointerEnvironment.textDensity.density * 48f, view.pointerEnvironment.textDensity.density * 48f)
        override val nodes: List<NativeViewPhasePointerNode> get() = emptyList()
        override val placed get() = !closed && view.isAttachedToWindow && view.isLaidOut && view.visibility == View.VISIBLE
        override val size get() = Size(view.width.toFloat(), view.height.toFloat())
        override fun screenToLocal(position: Offset) = geometry.coordinates(view).local(position)
        // The root accepts every position and leaves bounds checks to the child layouts.
        override fun withinLayerBounds(position: Offset) = true
    }

    /**
     * The check fails if another binding already installed a listener. The closer clears the
     * listener only while it is still this one, so a later binding's listener survives.
     */
    private val membership: AutoCloseable = ::refresh.let { listener ->
        check(view.pointerMembershipChanged == null) { "Incidents already has a pointer binding" }
        view.pointerMembershipChanged = listener
        AutoCloseable { if (view.pointerMembershipChanged === listener) view.pointerMembershipChanged = null }
    }

    init {
        // If the first refresh throws, `close` releases the listener already installed. Any close
        // error is attached as suppressed to the original error.
        try { refresh() } catch (error: Throwable) { try { close() } catch (closeError: Throwable) { error.addSuppressed(closeError) }; throw error }
    }

    override fun close() {
        if (closed) return
        closed = true
        // Every release step runs even when an earlier one fails; the first failure is thrown with
        // later ones suppressed.
        var failure = runCatching { membership.close() }.exceptionOrNull()
        // Both fields are cleared before the owner is closed, so nothing reads an owner that is
        // shutting down.
        val rows = listScroll.also { listScroll = null; listView = null }
        if (rows != null) {
            try { rows.close() } catch (error: Throwable) { if (failure == null) failure = error else failure.addSuppressed(error) }
        }
        for (layout in layouts.values) {
            try { layout.retire() } catch (error: Throwable) { if (failure == null) failure = error else failure.addSuppressed(error) }
        }
        layouts.clear()
        if (failure != null) throw failure
    }

    fun refresh() {
        if (closed) return
        val content = view.pointerContent
        val list = content?.pointerList
        // Identity comparison: a new owner is built only when a different list instance appears,
        // or when the list becomes null.
        if (list !== listView) {
            val previous = listScroll
            listScroll = null
            listView = null
            previous?.close()
            listView = list
            listScroll = if (list != null) NativeLibraryScrollOwner(list, view.pointerEnvironment, frames, scope, nested, parentInterested) else null
        }
        // The detached keys are copied into a new list first, so the map is not changed while its
        // keys are iterated.
        layouts.keys.filter { !sourceAttached(it) }.forEach { layouts.remove(it)?.retire() }
    }

    /**
     * Walks up the parents from `source`. It returns true only if `content` is reached and every
     * view on the way, including `content`, is visible.
     */
    fun sourceAttached(source: View): Boolean {
        if (closed || !source.isAttachedToWindow) return false
        val content = view.pointerContent ?: return false
        var current: View? = source
        while (current != null && current.visibility == View.VISIBLE) {
            if (current === content) return true
            current = current.parent as? View
        }
        return false
    }

    private inner class Layout(private val target: View) : NativeViewPointerHitLayout {
        private var retired = false
        /**
         * The lambda decides whether a drag is claimed. For targets inside the list it asks the
         * list's router first, then the parent; elsewhere only the parent.
         */
        private val click = if (target is NativeClickPhaseHost) NativeClickPhaseNode(target, target.nativeClickEndpoint) { change ->
            // Inside the list, its scroll router gets the first claim on the drag.
            var current: View? = target
            while (current != null && current !== view) {
                if (current === listView) return@NativeClickPhaseNode listScroll?.router?.interested(change) == true || parentInterested(change)
                current = current.parent as? View
            }
            parentInterested(change)
        } else null
        /**
         * Click nodes take precedence. Content and group layouts get a node anchored to the target
         * whose dispatch and cancel do nothing.
         */
        private val fixedNodes: List<NativeViewPhasePointerNode> = when {
            click != null -> listOf(OwnedNode(click))
            target is ReverbIncidentsContentView || target is ReverbGroupLayout -> listOf(
                OwnedNode(object : NativeViewPhasePointerNode { override val view get() = target as ViewGroup; override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit; override fun cancel() = Unit }),
            )
            else -> emptyList()
        }
        private var scrollOwner: NativeLibraryScrollOwner? = null
        private var scrollNodes: List<NativeViewPhasePointerNode> = emptyList()
        /**
         * Registered only for targets that have nodes or are recycler views. On detach, the layout
         * removes its own map entry only if that entry is still this Layout, then retires.
         */
        private val attachment = (if (fixedNodes.isNotEmpty() || target is ReverbLibraryRecyclerView) object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(attached: View) = Unit
            override fun onViewDetachedFromWindow(detached: View) { if (layouts[target] === this@Layout) layouts.remove(target); retire() }
        } else null)?.also { target.addOnAttachStateChangeListener(it) }
        override val size get() = Size(target.width.toFloat(), target.height.toFloat())
        override val minimumTouchTarget get() = Size(view.pointerEnvironment.textDensity.density * 48f, view.pointerEnvironment.textDensity.density * 48f)
        override val placed get() = !retired && sourceAttached(target) && target.isLaidOut
        override val childrenInHitOrder: List<NativeViewPointerHitLayout> get() {
            val group = target as? ViewGroup ?: return emptyList()
            // Children are walked from last to first, so later-drawn children come first in hit
            // order; for example, three children give indices 2, 1, 0. Invisible children are
            // skipped.
            return (group.childCount - 1 downTo 0).mapNotNull { index -> group.getChildAt(index).takeIf { it.visibility == View.VISIBLE }?.let { child -> layouts.getOrPut(child) { Layout(child) } } }
        }
        override val nodes: List<NativeViewPhasePointerNode> get() {
            // Scroll nodes are rebuilt only when the owner instance changes. Each wrapped node
            // reports detached once `listScroll` moves to another owner.
            if (target === listView) {
                val owner = listScroll
                if (scrollOwner !== owner) {
                    scrollOwner = owner
                    scrollNodes = if (owner == null) emptyList() else listOf(owner.observerNode, owner.dragNode).map { node -> OwnedNode(object : NativeViewPhasePointerNode by node { override val attached get() = listScroll === owner && node.attached }) }
                }
                return scrollNodes
            }
            return fixedNodes
        }
        override fun screenToLocal(position: Offset) = geometry.coordinates(target).local(position)
        /**
         * Shape checks win: a ReverbGroupLayout shape is tested first, then a
         * NativePointerLayerShape, before any rectangle test.
         */
        override fun withinLayerBounds(local: Offset): Boolean {
            (target as? ReverbGroupLayout)?.let { group -> return group.containsVisualPoint(local.x, local.y) }
            (target as? NativePointerLayerShape)?.let { shape -> return shape.containsPointerLayer(local.x, local.y) }
            return when {
                // The list also takes touches a little beyond its left and right edges.
                target === listView -> { val slop = (30f * view.pointerEnvironment.textDensity.density).roundToInt(); local.x >= -slop && local.x < target.width + slop && local.y >= 0f && local.y < target.height }
                target is ReverbIncidentsContentView -> local.x >= 0f && local.x < target.width && local.y >= 0f && local.y < target.height
                else -> true
            }
        }
        /**
         * Idempotent. It cancels any click in progress and drops the scroll nodes; the map entry
         * is removed by the caller or the detach listener.
         */
        fun retire() {
            if (retired) return
            retired = true
            attachment?.let { target.removeOnAttachStateChangeListener(it) }
            click?.cancel()
            scrollOwner = null
            scrollNodes = emptyList()
        }

        /**
         * Delegates everything to `node` but reports detached once the layout is retired or the
         * target no longer sits visibly under the content.
         */
        private inner class OwnedNode(private val node: NativeViewPhasePointerNode) : NativeViewPhasePointerNode by node {
            override val attached get() = !retired && sourceAttached(target) && node.attached
        }
    }
}
