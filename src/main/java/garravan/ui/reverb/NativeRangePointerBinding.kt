/*
 * Routes pointer input for a reverb range export view tree. Each Android View gets a lazily
 * created Layout that reports its size, hit bounds, child hit order and the pointer nodes to
 * dispatch to. Three GestureNodes drive the shared timeline input for the waveform and the two
 * endpoints. The content's change callbacks feed refresh and retireRemovedLeaves, which cancel
 * gestures when timeline parameters shift and drop the layouts of detached views. close must come
 * last; after it, every layout and node reports itself unplaced or unattached.
 */
package garravan.ui.reverb

import android.view.View
import android.view.ViewGroup
import app.garravan.reverb.`NativeRangeTimelineInput$Gesture`
import app.garravan.reverb.nativeui.ReverbRangeExportContent
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Size
import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import app.garravan.reverb.NativeDragPointerEvent
import garravan.ui.input.phase.NativePointerLayerShape
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import java.util.IdentityHashMap

class NativeRangePointerBinding(
    internal val content: ReverbRangeExportContent,
    actions: ReverbRangeTimelineActions,
    internal val coordinates: NativeWindowPointerCoordinates,
    private val density: () -> Float,
    slop: () -> Float
) : AutoCloseable {

    private var closed = false
    /**
     * Keyed by identity so each View object maps to exactly one Layout even if the View overrides
     * equals; entries leave through retireRemovedLeaves or the clear in close.
     */
    private val layouts = IdentityHashMap<View, Layout>()
    /**
     * The lambdas read live state on every call, so the timeline sees interaction toggles and
     * closing without being rebuilt.
     */
    private val timeline = NativeRangeTimelineInput(
        actions,
        { content.interactionEnabled },
        content.timeline::timelineWidthPixels,
        content.timeline::secondsForWaveformX,
        { !closed },
        slop
    )
    private val waveformNode = GestureNode(content.timeline.waveformInput, timeline.waveform, endpoint = false)
    private val startNode = GestureNode(content.timeline.endpointStart, timeline.start, endpoint = true)
    private val endNode = GestureNode(content.timeline.endpointEnd, timeline.end, endpoint = true)

    /**
     * The hooks installed here are replaced with no-ops in close, so content never calls back into
     * a closed binding.
     */
    init {
        content.onLeafStructureChanged = ::retireRemovedLeaves
        content.onGeometryChanged = ::refresh
        content.onInputBindingChanged = ::refresh
    }

    override fun close() {
        if (closed) return
        closed = true
        content.onLeafStructureChanged = {}
        content.onGeometryChanged = {}
        content.onInputBindingChanged = {}
        // Every part is closed even if an earlier one throws; the first failure is rethrown, and
        // later distinct failures are attached to it as suppressed.
        var failure: Throwable? = null
        runCatching { timeline.close() }.onFailure { failure = it }
        layouts.values.forEach { layout ->
            runCatching(layout::close).onFailure {
                if (failure == null) failure = it
                else if (failure !== it) failure?.addSuppressed(it)
            }
        }
        layouts.clear()
        failure?.let { throw it }
    }

    /**
     * Layouts are created on demand, mostly from childrenInHitOrder, and are reused for the same
     * view until it is retired.
     */
    fun layoutFor(view: View): Layout = layouts.getOrPut(view) { Layout(view) }

    fun refresh() {
        if (closed) return
        val duration = timeline.actions.durationSeconds().toFloat()
        val width = timeline.timelineWidth().toFloat()
        val enabled = timeline.enabled()
        val slop = timeline.touchSlop().toFloat()
        // The waveform drag depends only on duration, width and enabled, so it survives a slop
        // change, while endpoint drags are also cancelled when slop changes; for example, slop
        // going from 8 to 12 cancels start and end but leaves the waveform running.
        if (
            duration != timeline.durationKey ||
            width != timeline.widthKey ||
            enabled != timeline.enabledKey
        ) {
            timeline.waveform.cancel()
        }
        if (
            duration != timeline.durationKey ||
            width != timeline.widthKey ||
            enabled != timeline.enabledKey ||
            slop != timeline.slopKey
        ) {
            timeline.start.cancel()
            timeline.end.cancel()
        }
        // The stored keys are compared on the next refresh, so only real changes cancel gestures.
        timeline.durationKey = duration
        timeline.widthKey = width
        timeline.enabledKey = enabled
        timeline.slopKey = slop
        retireRemovedLeaves()
    }

    fun retireRemovedLeaves() {
        // A view is kept only while walking its parent chain reaches content; filterNot builds a
        // separate list, so removing from layouts during forEach does not disturb the iteration.
        layouts.keys.filterNot { view ->
            var cursor: View? = view
            while (cursor != null) {
                if (cursor === content) return@filterNot true
                cursor = cursor.parent as? View
            }
            false
        }.forEach { view -> layouts.remove(view)?.close() }
    }

    inner class Layout(private val view: View) : NativeViewPointerHitLayout, AutoCloseable {
        /**
         * A click node exists only for views that act as click-phase hosts.
         */
        private val click = (view as? NativeClickPhaseHost)?.let { host ->
            NativeClickPhaseNode(view, host.nativeClickEndpoint, {})
        }
        private val wheel = if (view === content.durationWheel) {
            NativeAndroidInteropNode(view, content.nativeInteropRequests, {})
        } else {
            null
        }
        /**
         * Specific timeline and fine-seek views take priority over the generic choices. Among the
         * rest, the wheel interop node beats a click node, and a group layout gets an inert node
         * that only reports placement so it still takes part in hit testing.
         */
        val fixedNodes: List<Any> = when (view) {
            content.timeline.waveformInput -> listOf(waveformNode)
            content.timeline.endpointStart -> listOf(startNode)
            content.timeline.endpointEnd -> listOf(endNode)
            content.fine -> listOf(content.fine.fineSeekNode)
            content.fine.puckClickView -> listOf(content.fine.puckClickNode)
            else -> when {
                wheel != null -> listOf(wheel)
                click != null -> listOf(click)
                view is NativeGroupLayout -> listOf(
                    object : NativeViewPhasePointerNode {
                        override val view: View get() = this@Layout.view
                        override val attached: Boolean get() = placed
                        override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit
                        override fun cancel() = Unit
                    }
                )
                else -> emptyList()
            }
        }

        // Width and height are packed as raw float bits into the high and low halves.
        override fun getSize_RTNFnO0(): Long =
            (view.width.toFloat().toRawBits().toLong() shl 32) or
                (view.height.toFloat().toRawBits().toLong() and 0xffffffffL)
        /**
         * A 48 by 48 target scaled by density and packed like size; at density 2.0 both halves
         * hold the bits of 96f.
         */
        override val minimumTouchTarget: Size
            get() {
                val width = density() * 48f
                val height = density() * 48f
                return Size((width.toRawBits().toLong() shl 32) or (height.toRawBits().toLong() and 0xffffffffL))
            }

        override fun screenToLocal_hQBYu9c(screen: Long): Long =
            coordinates.coordinates(view).local_hQBYu9c(screen)

        /**
         * Unpacks the local point the same way size is packed, then defers to the view's own shape
         * test; views without one accept every point.
         */
        override fun withinLayerBounds_szfHCVE(local: Long): Boolean {
            val x = Float.fromBits((local shr 32).toInt())
            val y = Float.fromBits((local and 0xffffffffL).toInt())
            return when (view) {
                is NativeGroupLayout -> view.containsVisualPoint(x, y)
                is NativePointerLayerShape -> view.containsPointerLayer(x, y)
                else -> true
            }
        }

        /**
         * Closing the binding makes every layout unplaced at once.
         */
        override val placed: Boolean
            get() = !closed &&
                view.isAttachedToWindow &&
                view.isLaidOut &&
                view.visibility == View.VISIBLE

        /**
         * Endpoint and fine-seek nodes are withheld while their input is disabled, so they receive
         * no events.
         */
        override val nodes: List<Any>
            get() = when (view) {
                content.timeline.endpointStart,
                content.timeline.endpointEnd -> if (content.interactionEnabled) fixedNodes else emptyList()

                content.fine -> if (content.fine.fineSeekInputEnabled) fixedNodes else emptyList()
                else -> fixedNodes
            }

        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() {
                // The duration wheel reports no children, so its interop node handles its whole
                // subtree.
                if (view !is ViewGroup || view === content.durationWheel) return emptyList()
                // Children are listed from last to first so the topmost drawn comes first; on the
                // chrome, the active bubble is put ahead of all others so it wins overlapping
                // hits.
                val ordered = if (view === content.timeline.chrome) {
                    val active = if (content.timeline.chrome.startActive) {
                        content.timeline.startBubble
                    } else {
                        content.timeline.endBubble
                    }
                    buildList {
                        add(active)
                        for (index in view.childCount - 1 downTo 0) {
                            val child = view.getChildAt(index)
                            if (child !== active && child.visibility == View.VISIBLE) {
                                add(child)
                            }
                        }
                    }
                } else {
                    (view.childCount - 1 downTo 0)
                        .map(view::getChildAt)
                        .filter { it.visibility == View.VISIBLE }
                }
                return ordered.map(::layoutFor)
            }

        override fun close() {
            // The finally block closes the wheel node even when cancelling the click node throws.
            try {
                click?.cancel()
            } finally {
                wheel?.close()
            }
        }
    }

    inner class GestureNode(
        override val view: View,
        private val gesture: `NativeRangeTimelineInput$Gesture`,
        private val endpoint: Boolean
    ) : NativeViewPhasePointerNode {

        /**
         * Endpoints detach while interaction is disabled; the waveform stays attached.
         */
        override val attached: Boolean
            get() = !closed && view.isAttachedToWindow && (!endpoint || content.interactionEnabled)

        override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
            val changes = event.changes
            if (pass != NativePointerPass.MAIN) return
            // After a gesture ends, the node ignores input until every pointer is up.
            if (gesture.awaitingAllUp) {
                if (changes.none { it.pressed }) gesture.awaitingAllUp = false
                return
            }
            val owned = gesture.owned
            if (owned != null) {
                // Only the pointer that began the gesture is followed; other pointers are ignored.
                val change = changes.firstOrNull { it.id == gesture.pointerId }
                try {
                    if (change != null && change.pressed) {
                        if (!gesture.move(change)) gesture.finish(true, event)
                        return
                    }
                    // A lifted pointer ends the gesture normally, while a missing or consumed
                    // change cancels the owned gesture first.
                    if (change == null || change.consumption.consumed) owned.cancel()
                    gesture.finish(true, event)
                } catch (e: Throwable) {
                    gesture.failed(e)
                    throw e
                }
                return
            }
            // A new gesture starts only when every change is a fresh down.
            if (changes.isEmpty() || !changes.all { it.changedToDown }) return
            // Some gestures refuse a down that another handler already consumed.
            if (gesture.requiresUnconsumedDown && changes.any { it.consumption.consumed }) return
            // With several simultaneous downs, the first change starts the gesture.
            val change = changes.first()
            gesture.pointerId = change.id
            gesture.owned = timeline.actions.createGesture(timeline.enabled)
            try {
                // If begin returns false, the gesture finishes at once, passing its insideFinally
                // flag as the first argument to finish.
                if (!gesture.begin(change)) gesture.finish(gesture.insideFinally, event)
            } catch (e: Throwable) {
                gesture.failed(e)
                throw e
            }
        }

        override fun cancel() {
            gesture.cancel()
        }
    }
}
