/*
 * Routes pointer input for a range editor's native view tree, giving each view a cached hit layout
 * that says which pointer nodes it offers, how large it is and in what order its children are
 * hit-tested. Three gesture nodes, for the waveform and the two endpoints, drive one shared
 * timeline input that owns the range state. The content's change callbacks send geometry and
 * binding changes to refresh, which cancels gestures whose inputs changed and drops layouts of
 * removed views. After close, the callbacks are emptied, layouts report unplaced and nodes report
 * detached.
 */
package app.garravan.reverb

import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.phase.NativePointerLayerShape
import app.garravan.reverb.nativeui.ReverbGroupLayout
import app.garravan.reverb.nativeui.ReverbRangeExportContent

import java.util.IdentityHashMap
import garravan.ui.geometry.Offset
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates

/**
 * Owns the per-view layouts and the timeline input, and must be closed to unhook itself from the
 * content.
 */
class NativeRangePointerBinding(
    internal val content: ReverbRangeExportContent,
    internal val coordinates: NativeWindowPointerCoordinates,
    private val density: () -> Float,
    requestFrame: () -> Unit
) : AutoCloseable {
    private var closed = false
    /**
     * Keyed by view identity, so each view instance keeps one Layout until it is retired or the
     * binding closes.
     */
    private val layouts = IdentityHashMap<View, Layout>()
    /**
     * Reads enabled state, width and the slop through lambdas, so each use sees the content's
     * current values.
     */
    private val timeline = NativeRangeTimelineInput(
        content.state,
        { content.interactionEnabled },
        content.timeline::timelineWidthPixels,
        content.timeline::secondsForWaveformX,
        content.timeline::markerCenterPixels,
        // The timeline input reads the platform touch slop; requestFrame is not one.
        { ViewConfiguration.get(content.context).scaledTouchSlop.toFloat() }
    )
    /**
     * Only the two endpoint nodes also depend on interactionEnabled for attachment.
     */
    private val waveformNode = GestureNode(this, content.timeline.waveformInput, timeline.waveform, endpoint = false)
    private val startNode = GestureNode(this, content.timeline.endpointStart, timeline.start, endpoint = true)
    private val endNode = GestureNode(this, content.timeline.endpointEnd, timeline.end, endpoint = true)

    /**
     * Until close replaces these with no-ops, content changes call back into this binding.
     */
    init {
        content.onLeafStructureChanged = ::retireRemovedLeaves
        content.onGeometryChanged = ::refresh
        content.onInputBindingChanged = ::refresh
    }

    /**
     * The closed flag makes a second close a no-op.
     */
    override fun close() {
        if (closed) return
        closed = true
        content.onLeafStructureChanged = {}
        content.onGeometryChanged = {}
        content.onInputBindingChanged = {}
        // Close everything, rethrowing the first failure with later ones suppressed.
        var failure: Throwable? = null
        runCatching { timeline.close() }.onFailure { failure = it }
        // Every layout is closed even if an earlier close threw, so one failing layout cannot leak
        // the rest.
        layouts.values.forEach { layout -> runCatching(layout::close).onFailure { if (failure == null) failure = it else failure!!.addSuppressed(it) } }
        layouts.clear()
        failure?.let { throw it }
    }

    /**
     * Creates the layout on first request, so hit-order walks build layouts lazily for the
     * children they reach.
     */
    fun layoutFor(view: View): Layout = layouts.getOrPut(view) { Layout(this, view) }

    /**
     * Each key is compared with the value from the previous refresh before being overwritten.
     */
    fun refresh() {
        if (closed) return
        val duration = timeline.state.durationSeconds
        val width = timeline.timelineWidth()
        val enabled = timeline.enabled()
        val slop = timeline.touchSlop()
        // The waveform gesture ignores slop changes: if only the slop goes from 24 to 32, this
        // line does nothing while the next one cancels both endpoints.
        if (duration != timeline.durationKey || width != timeline.widthKey || enabled != timeline.enabledKey) timeline.waveform.cancel()
        if (duration != timeline.durationKey || width != timeline.widthKey || enabled != timeline.enabledKey || slop != timeline.slopKey) {
            timeline.start.cancel()
            timeline.end.cancel()
        }
        timeline.durationKey = duration
        timeline.widthKey = width
        timeline.enabledKey = enabled
        timeline.slopKey = slop
        // Also retires layouts, so geometry changes clean up views removed from the tree.
        retireRemovedLeaves()
    }

    // Drops the layouts of views that are no longer inside the content.
    fun retireRemovedLeaves() {
        // Walks each view's parent chain and keeps it only if the chain reaches the content
        // itself. A view detached from the content ends with a null parent and its layout is
        // closed.
        layouts.keys.filterNot { view -> var current: View? = view; while (current != null) { if (current === content) return@filterNot true; current = current.parent as? View }; false }
            .forEach { view -> layouts.remove(view)?.close() }
    }

    class Layout(
        private val binding: NativeRangePointerBinding,
        val view: View
    ) : NativeViewPointerHitLayout, AutoCloseable {
        internal val content = binding.content
        private val host = view as? NativeClickPhaseHost
        /**
         * Present only for views that implement the click host interface.
         */
        val click: NativeClickPhaseNode? = host?.let { NativeClickPhaseNode(view, it.nativeClickEndpoint) { false } }
        val wheel: NativeAndroidInteropNode? = if (view === content.durationWheel) {
            NativeAndroidInteropNode(
                view,
                content.nativeInteropRequests
            ) { _: Any? -> false }
        } else null
        /**
         * Its dispatch and cancel do nothing, so a group layout still offers a node that ignores
         * every event.
         */
        private val surfaceShield: NativeViewPhasePointerNode? = if (view is ReverbGroupLayout) {
            object : NativeViewPhasePointerNode {
                override val view = this@Layout.view
                override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {}
                override fun cancel() {}
            }
        } else null
        /**
         * The first matching branch wins, so a view offers at most one fixed node even if it
         * matches several cases.
         */
        val fixedNodes: List<NativeViewPhasePointerNode> = when {
            view == content.timeline.waveformInput -> listOf(binding.waveformNode)
            view == content.timeline.endpointStart -> listOf(binding.startNode)
            view == content.timeline.endpointEnd -> listOf(binding.endNode)
            view == content.fine -> listOf(content.fine.fineSeekNode)
            view == content.fine.puckClickView -> listOf(content.fine.puckClickNode)
            wheel != null -> listOf(wheel)
            click != null -> listOf(click)
            surfaceShield != null -> listOf(surfaceShield)
            else -> emptyList()
        }

        /**
         * Recomputed on every read, so disabling interaction or fine seek hides the node at once
         * without rebuilding the layout.
         */
        override val nodes: List<NativeViewPhasePointerNode>
            get() {
                fun visible() = when (view) {
                    content.timeline.endpointStart, content.timeline.endpointEnd -> content.interactionEnabled
                    content.fine -> content.fine.fineSeekInputEnabled
                    else -> true
                }
                return if (visible()) fixedNodes else emptyList()
            }

        /**
         * A 48-unit square scaled by the current density; at density 2.5 it is 120 by 120 pixels.
         */
        override val minimumTouchTarget: Size get() = Size(binding.density() * 48f, binding.density() * 48f)
        override val size: Size get() = Size(view.width.toFloat(), view.height.toFloat())
        override val placed: Boolean get() = !binding.closed && view.isAttachedToWindow && view.isLaidOut && view.visibility == View.VISIBLE
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() {
                // The duration wheel is treated as a leaf, so its own children are never
                // hit-tested.
                if (view !is ViewGroup || view === content.durationWheel) return emptyList()
                val timeline = content.timeline
                val paintedOrder = if (view === timeline.chrome) {
                    // The active bubble is hit first, then the other visible children from top to bottom.
                    val top = if (timeline.chrome.startActive) timeline.startBubble
                    else timeline.endBubble
                    // The active bubble is added without a visibility check. Later children are
                    // listed first because they draw on top.
                    buildList<View> {
                        add(top)
                        for (index in timeline.chrome.childCount - 1 downTo 0) {
                            val child = timeline.chrome.getChildAt(index)
                            if (child !== top && child.visibility == View.VISIBLE) {
                                add(child)
                            }
                        }
                    }
                } else {
                    null
                }
                // Any other group is hit-tested from its last child to its first, skipping views
                // that are not visible.
                val children = paintedOrder ?: (view.childCount - 1 downTo 0)
                    .map(view::getChildAt)
                    .filter { it.visibility == View.VISIBLE }
                return children.map(binding::layoutFor)
            }
        override fun screenToLocal(screen: Offset) = binding.coordinates.coordinates(view).local(screen)
        /**
         * Group layouts and layer shapes test the point against their own shape. Other views
         * accept every local point.
         */
        override fun withinLayerBounds(local: Offset): Boolean = when (view) {
            is ReverbGroupLayout -> view.containsVisualPoint(local.x, local.y)
            is NativePointerLayerShape -> view.containsPointerLayer(local.x, local.y)
            else -> true
        }

        override fun close() {
            // The finally closes the wheel even if cancelling the click node throws.
            try { click?.cancel() } finally { wheel?.close() }
        }
    }

    /**
     * Adapts one timeline gesture to the pointer phase system, tracking a single pointer id from
     * its down event to its release.
     */
    private class GestureNode(
        private val binding: NativeRangePointerBinding,
        override val view: View,
        private val gesture: `NativeRangeTimelineInput$Gesture`,
        private val endpoint: Boolean
    ) : NativeViewPhasePointerNode {
        override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
            val changes = event.changes
            // Only the main pass is handled; all others are ignored.
            if (pass != NativePointerPass.MAIN) return
            // After a gesture ends this way, new downs are ignored until a pass arrives with no
            // pressed pointer.
            if (gesture.awaitingAllUp) {
                gesture.awaitingAllUp = changes.any(NativeDragPointerChange::pressed)
                return
            }
            // While a gesture is owned, only the tracked pointer's change matters. If move returns
            // false, the gesture finishes.
            gesture.owned?.let { owned ->
                val change = changes.firstOrNull { it.id == gesture.pointerId }
                try {
                    if (change != null && change.pressed) {
                        if (!gesture.move(change)) gesture.finish(true, event)
                    } else {
                        // A missing or consumed tracked pointer cancels the owned gesture before
                        // finishing; a plain release only finishes it.
                        if (change == null || change.consumption.consumed) owned.cancel()
                        gesture.finish(true, event)
                    }
                } catch (throwable: Throwable) {
                    gesture.failed(throwable)
                    throw throwable
                }
                return
            }
            // A gesture starts only when every change in the event is a new down, so a down
            // arriving while another pointer is held starts nothing.
            if (changes.isEmpty() || !changes.all { it.changedToDown }) return
            if (gesture.requiresUnconsumedDown && changes.any { it.consumption.consumed }) return
            val change = changes.first()
            gesture.pointerId = change.id
            val input = binding.timeline
            // The first down's pointer becomes the tracked one, and the owned gesture feeds
            // scrubber updates back through the timeline input.
            gesture.owned = input.state.inputGesture(input.enabled, input::updateScrubber)
            try {
                if (!gesture.begin(change)) gesture.finish(gesture.insideFinally, event)
            } catch (throwable: Throwable) {
                gesture.failed(throwable)
                throw throwable
            }
        }

        override fun cancel() = gesture.cancel()
        /**
         * Endpoint nodes detach while interaction is disabled. The waveform node depends only on
         * the binding and window attachment.
         */
        override val attached: Boolean
            get() = !binding.closed && view.isAttachedToWindow &&
                (!endpoint || binding.content.interactionEnabled)
    }
}
