/*
 * Builds the pointer hit tree for the library screen and decides which phase pointer nodes each
 * view gets. The root layout exposes the scaffold node and walks visible children topmost first,
 * caching one Layout per view instance; each Layout hands out the edge-dismiss node for the body,
 * scroll nodes for the list and status viewports, player lease nodes, interop, click or a no-op
 * shield node. refresh must be called to keep the binding in step with content: it rebuilds nodes
 * when the inline pointer revision changes, replaces scroll owners when a viewport instance
 * changes, and drops layouts of detached views. The edge node drives the shared
 * NativeLibraryEdgeDismiss state through DOWN, SLOP, DRAG and WAIT_UP, and while it reserves
 * scroll the wrapped scroll nodes stop forwarding events. close tears everything down once, after
 * which refresh does nothing.
 */
package app.garravan.reverb.nativeui

import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import app.garravan.reverb.NativeLibraryEdgeDismiss
import kotlinx.coroutines.CoroutineScope
import garravan.ui.components.NativeGroupLayout
import garravan.ui.geometry.Size
import garravan.ui.input.NativeAndroidInteropHost
import garravan.ui.input.phase.NativeAndroidInteropNode
import garravan.ui.input.phase.NativeClickPhaseHost
import garravan.ui.input.phase.NativeClickPhaseNode
import app.garravan.reverb.NativeDragPointerEvent
import garravan.ui.input.phase.NativePointerCoordinates
import garravan.ui.input.phase.NativePointerLayerShape
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativeWindowPointerCoordinates
import garravan.ui.reverb.PlayerTimeline
import garravan.ui.reverb.ReverbLibraryPlayerView
import garravan.ui.reverb.ReverbRecordingSpotlight
import garravan.ui.reverb.ReverbSingleLineInputView
import garravan.ui.reverb.library.LibraryExpansionViewport
import garravan.ui.reverb.library.RecordingRowInputTarget
import garravan.ui.reverb.library.ReverbLibraryRecordingRow
import garravan.ui.runtime.MonotonicFrameClock
import garravan.ui.scroll.NativeSourceRecyclerView
import garravan.ui.scroll.NativeVerticalPhaseBinding
import garravan.ui.scroll.NativeVerticalViewport
import garravan.ui.unit.DensityWithConverter
import java.util.Collections
import java.util.IdentityHashMap
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * parentInterested is passed unchanged to both the list scroll owner and the status scroll
 * binding.
 */
internal class NativeLibraryPointerBinding(
    val content: ReverbLibraryScreenContent,
    internal val geometry: NativeWindowPointerCoordinates,
    private val frames: MonotonicFrameClock,
    private val scope: CoroutineScope,
    private val parentInterested: () -> Boolean
) : AutoCloseable {
    private val configuration = ViewConfiguration.get(content.context)
    /**
     * Keyed by instance identity, so each view keeps one Layout and therefore stable click and
     * interop nodes across hit tests.
     */
    private val layouts = IdentityHashMap<View, Layout>()
    /**
     * Last revision seen by refresh; a different value on content triggers a full node rebuild.
     */
    private var inputRevision = content.inlinePointerRevision
    private var listView: NativeSourceRecyclerView? = null
    private var listScroll: NativeLibraryScrollOwner? = null
    private var statusView: NativeVerticalViewport? = null
    private var statusScroll: NativeVerticalPhaseBinding? = null
    private var listNodes = emptyList<NativeViewPhasePointerNode>()
    private var statusNodes = emptyList<NativeViewPhasePointerNode>()
    internal var indicatorHit: NativeScrollIndicatorHitLayout? = null
    private var dismissKey: Any? = null
    /**
     * NaN never equals anything, so the first refresh always restarts the edge state.
     */
    private var dismissDistance = Float.NaN
    /**
     * Set on every INITIAL pass from whether any change is pressed; cleared when the edge node is
     * canceled.
     */
    private var bodyHasPointer = false
    var closed = false
        private set

    /**
     * The lambdas are read on each use, so width, slop and the 64 dp dismiss distance follow the
     * current view size and density; at density 2.5 the distance is 160 px.
     */
    val edge = NativeLibraryEdgeDismiss(
        { content.bodyPointerView.width.toFloat() },
        { configuration.scaledTouchSlop.toFloat() },
        { 64f * density },
        { listView?.sourceStopScroll?.invoke() },
        content::dismissFromEdge
    )

    // Edge swipe on the body: a press near the left or right edge that then moves down far enough dismisses.
    private val edgeNode = object : NativeViewPhasePointerNode {
        // Captured from the raw MotionEvent in bindMotion and read by the next dispatch.
        var canceledPointerUp = false

        override val view: View
            get() = content.bodyPointerView

        override fun bindMotion(
            event: MotionEvent?,
            coordinates: NativePointerCoordinates?,
            pointerMap: Int
        ) {
            // True only for an up flagged FLAG_CANCELED whose lifted pointer's id bit is set in
            // pointerMap; for pointer id 3 that is bit 8 (1 shl 3).
            canceledPointerUp =
                event != null &&
                    event.flags and MotionEvent.FLAG_CANCELED != 0 &&
                    (event.actionMasked == MotionEvent.ACTION_UP ||
                        event.actionMasked == MotionEvent.ACTION_POINTER_UP) &&
                    pointerMap and (1 shl event.getPointerId(event.actionIndex)) != 0
        }

        override fun dispatch(
            event: NativeDragPointerEvent,
            pass: NativePointerPass
        ) {
            val changes = event.changes
            // A canceled lift of the tracked pointer forces WAIT_UP here, so it can never reach
            // the DRAG release that dismisses.
            if (pass == NativePointerPass.INITIAL) {
                bodyHasPointer = changes.any { it.pressed }
                if (canceledPointerUp) {
                    val released = changes.firstOrNull { it.changedToUp }
                    if (released != null && edge.pointer == released.id) {
                        edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                        edge.verifyFinal = null
                    }
                }
            }
            when (edge.state) {
                NativeLibraryEdgeDismiss.State.WAIT_UP -> {
                    // WAIT_UP clears only in the FINAL pass once no pointer is still pressed.
                    if (pass == NativePointerPass.FINAL && changes.none { it.pressed }) edge.restart()
                }
                NativeLibraryEdgeDismiss.State.DOWN -> {
                    // Tracking starts only on the INITIAL pass of an event whose changes are all
                    // fresh downs.
                    if (pass != NativePointerPass.INITIAL || changes.isEmpty()) return
                    if (!changes.all { it.changedToDown }) return
                    val change = changes.first()
                    // The packed position holds x as float bits in the high 32 bits.
                    val x = Float.fromBits((change.position shr 32).toInt())
                    val width = edge.width()
                    if (x.isFinite() && width.isFinite() && width > 0f) {
                        // With width 1000 the margin is 130, so a down at x <= 130 or x >= 870
                        // starts tracking.
                        val margin = 0.13f * width
                        if (x <= margin || x >= width - margin) {
                            edge.reservesScroll = true
                            edge.onEdgeDown()
                            edge.pointer = change.id
                            edge.accumulated = 0f
                            edge.downward = 0f
                            // Pointer type 2 starts dragging after a much smaller slop.
                            edge.threshold = if (change.type == 2) edge.touchSlop() * 0.0069444445f
                            else edge.touchSlop()
                            edge.state = NativeLibraryEdgeDismiss.State.SLOP
                            // The next non-initial pass belongs to the same down event and is
                            // skipped.
                            edge.firstMain = true
                            return
                        }
                    }
                    // A down away from the edges, or with no usable width, parks the state until
                    // every pointer lifts.
                    edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                }
                else -> {
                    if (pass == NativePointerPass.FINAL) {
                        // verifyFinal is set by the SLOP branch on a main pass; if by the FINAL
                        // pass another node closed that pointer's consumption, the gesture is
                        // given up.
                        val expected = edge.verifyFinal
                        edge.verifyFinal = null
                        if (expected != null &&
                            changes.firstOrNull { it.id == expected }?.consumption?.consumed == true
                        ) edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                    } else if (pass != NativePointerPass.INITIAL) {
                        if (edge.firstMain) {
                            edge.firstMain = false
                            return
                        }
                        val change = changes.firstOrNull { it.id == edge.pointer }
                        // The tracked pointer vanished from the event, so the gesture cannot
                        // continue.
                        if (change == null) {
                            edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                            return
                        }
                        val consumption = change.consumption
                        when (edge.state) {
                            NativeLibraryEdgeDismiss.State.SLOP -> {
                                if (consumption.consumed) {
                                    edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                                    return
                                }
                                // When the tracked pointer lifts during SLOP, tracking moves to
                                // any other pressed pointer instead of ending.
                                if (change.changedToUp) {
                                    val next = changes.firstOrNull { it.pressed }
                                    if (next == null) {
                                        edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                                        return
                                    }
                                    edge.pointer = next.id
                                    return
                                }
                                // The delta's low 32 bits are float bits of the vertical movement,
                                // the same value DRAG reads as deltaY.
                                edge.accumulated += Float.fromBits(change.getDelta_d4jUCHQ().toInt())
                                if (abs(edge.accumulated) >= edge.threshold) {
                                    // With threshold 8, accumulated 11 gives overshoot 3, which
                                    // seeds downward and enters DRAG; accumulated -11 gives -3, so
                                    // upward travel is consumed, reset and SLOP continues.
                                    val overshoot = edge.accumulated - sign(edge.accumulated) * edge.threshold
                                    if (overshoot > 0f) {
                                        edge.downward += overshoot
                                        change.consume()
                                        edge.state = NativeLibraryEdgeDismiss.State.DRAG
                                        return
                                    }
                                    change.consume()
                                    edge.accumulated = 0f
                                    return
                                }
                                // Below the threshold the change is left unconsumed and the FINAL
                                // pass checks whether someone else took it.
                                edge.verifyFinal = change.id
                            }
                            NativeLibraryEdgeDismiss.State.DRAG -> {
                                // Releasing the last pointer ends the gesture and dismisses only
                                // if the pointer was not consumed elsewhere and downward reached
                                // requiredDistance.
                                if (change.changedToUp) {
                                    val next = changes.firstOrNull { it.pressed }
                                    if (next != null) {
                                        edge.pointer = next.id
                                        return
                                    }
                                    edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                                    if (!consumption.consumed && edge.downward >= edge.requiredDistance()) {
                                        edge.dismiss()
                                    }
                                    return
                                }
                                val deltaY = Float.fromBits(change.getDelta_d4jUCHQ().toInt())
                                if (deltaY == 0f) return
                                if (consumption.consumed) {
                                    edge.state = NativeLibraryEdgeDismiss.State.WAIT_UP
                                    return
                                }
                                val moved = deltaY + edge.downward
                                // Downward travel never goes below zero: downward 15 and deltaY
                                // -20 gives 0, not -5.
                                edge.downward = if (moved < 0f) 0f else moved
                                change.consume()
                            }
                            else -> Unit
                        }
                    }
                }
            }
        }

        // Resets both the pressed flag and the edge state machine, whatever state it was in.
        override fun cancel() {
            bodyHasPointer = false
            edge.restart()
        }
    }

    /**
     * Built once, so the body root returns the same list on every hit test.
     */
    private val edgeNodes = listOf<NativeViewPhasePointerNode>(edgeNode)

    /**
     * Replaced on each revision change; the old scaffold node then reports detached because its
     * captured revision no longer matches.
     */
    internal var scaffoldNodes = listOf<NativeViewPhasePointerNode>(
        NativeLibraryPointerScaffoldNode(this, content.inlinePointerRevision)
    )

    /**
     * Root of the hit tree, covering the whole content view; it has no cached Layout of its own.
     */
    val layout: NativeViewPointerHitLayout = object : NativeViewPointerHitLayout {
        override val nodes: List<NativeViewPhasePointerNode>
            get() = scaffoldNodes

        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = children(content, layout = null)

        // Packs width as float bits in the high 32 bits and height as float bits in the low 32
        // bits.
        override fun getSize_RTNFnO0(): Long =
            content.width.toFloat().toRawBits().toLong() shl 32 or
                (content.height.toFloat().toRawBits().toLong() and 0xffffffffL)

        override val placed: Boolean
            get() = content.isAttachedToWindow

        override fun withinLayerBounds_szfHCVE(position: Long): Boolean = true

        override fun getMinimumTouchTarget_RTNFnO0(): Long = Size(48f * density, 48f * density).packedValue

        override fun screenToLocal_hQBYu9c(position: Long): Long = geometry
            .coordinates(content)
            .local_hQBYu9c(position)
    }

    val density: Float
        get() = (content.pointerEnvironment.theme.density as DensityWithConverter).density

    /**
     * Returns visible children in reverse child order, so the last-added (topmost) child is hit
     * first; a non-ViewGroup yields an empty list. When layout is given it is placed ahead of all
     * children, and child Layouts are created lazily and cached in layouts.
     */
    fun children(
        view: View,
        layout: NativeViewPointerHitLayout?
    ): List<NativeViewPointerHitLayout> {
        if (view !is ViewGroup) return emptyList()
        val children = ArrayList<NativeViewPointerHitLayout>(
            view.childCount + if (layout == null) 0 else 1
        )
        if (layout != null) children += layout
        for (index in view.childCount - 1 downTo 0) {
            val child = view.getChildAt(index)
            if (child.visibility == View.VISIBLE) {
                children += layouts.getOrPut(child) { Layout(child) }
            }
        }
        return children
    }

    /**
     * Per-view hit layout; its nodes are re-chosen on each read so they follow the content's
     * current modal, info and lease state.
     */
    inner class Layout(
        val view: View
    ) : NativeViewPointerHitLayout {
        override val childrenInHitOrder: List<NativeViewPointerHitLayout>
            get() = children(view, null)

        override val nodes: List<NativeViewPhasePointerNode>
            get() {
                val root = view == content.bodyPointerView
                // While an inline modal is active the body root takes no pointer nodes at all;
                // otherwise it gets only the edge node.
                if (root && content.inlineModalActive) return emptyList()
                if (root) return edgeNodes
                val legacyScrim = view is ReverbRecordingSpotlight
                if (legacyScrim && content.inlineInfoActive) {
                    // The spotlight takes the list's scroll nodes ahead of its own; the combined
                    // list is rebuilt only when the list nodes change.
                    if (scrimScrollSource !== listNodes) {
                        scrimScrollSource = listNodes
                        scrimScrollNodes = listNodes + interopNodes
                    }
                    return scrimScrollNodes
                }
                // Interop views take their interop node before any list, status or lease matching.
                if (interop != null) return interopNodes
                if (view == listView) return listNodes
                if (view == statusView) return statusNodes
                // The first lease whose waveform, fine-seek or puck view matches this view and has
                // non-empty nodes wins; continue skips leases that do not refer to this view.
                for (lease in content.leases) {
                    val nodes = when (view) {
                        lease.player.waveformInput.view -> lease.waveformNodes
                        lease.fine -> {
                            if (lease.fine.fineSeekInputEnabled) lease.fineSeekNodes
                            else emptyList()
                        }
                        lease.fine.getPuckClickView() -> lease.puckNodes
                        else -> continue
                    }
                    if (nodes.isNotEmpty()) return nodes
                }
                // Fallback: a click host gets its click node unless it is a recording row that is
                // not clickable; otherwise the shield, which is a no-op node only for
                // NativeGroupLayout and empty for other views.
                return when {
                    click != null && (view !is RecordingRowInputTarget || view.isClickable) ->
                        clickNodes
                    else -> shieldNodes
                }
            }

        override val size: Size
            get() {
                val list = view == listView
                // The list's width excludes horizontal padding, so width 400 with 16 px padding on
                // each side gives 368, clamped at 0.
                val width = view.width - (if (list) (view as NativeSourceRecyclerView).paddingLeft else 0) -
                    if (list) (view as NativeSourceRecyclerView).paddingRight else 0
                return Size(width.coerceAtLeast(0).toFloat().toRawBits().toLong() shl 32 or
                    (view.height.toFloat().toRawBits().toLong() and 0xffffffffL))
            }

        override val placed: Boolean
            get() {
                if (!view.isAttachedToWindow || !view.isLaidOut || view.visibility != View.VISIBLE) {
                    return false
                }
                // While the list's scroll indicator holds a pointer, the body takes no hits.
                if (view == content.bodyPointerView) {
                    val hit = indicatorHit
                    if (hit != null && !hit.retired &&
                        hit.viewport.indicatorNode?.pointerId?.let { it != Long.MIN_VALUE } == true
                    ) return false
                }
                return true
            }

        override fun getMinimumTouchTarget_RTNFnO0(): Long =
            (view as? PlayerTimeline)?.getMinimumTouchTarget_RTNFnO0() ?: when {
                else -> (48f * density).toRawBits().toLong() shl 32 or
                    ((48f * density).toRawBits().toLong() and 0xffffffffL)
            }

        override fun screenToLocal_hQBYu9c(position: Long): Long {
            val coordinates = geometry.coordinates(view)
            val local = coordinates.local_hQBYu9c(position)
            // Subtracting paddingLeft puts list x in the same frame as the padding-reduced width
            // from size.
            val inset = if (view == listView) (view as NativeSourceRecyclerView).paddingLeft else 0
            val localX = Float.fromBits((local shr 32).toInt()) - inset
            val localY = Float.fromBits(local.toInt())
            return localX.toRawBits().toLong() shl 32 or (localY.toRawBits().toLong() and 0xffffffffL)
        }

        override fun withinLayerBounds_szfHCVE(position: Long): Boolean {
            val x = Float.fromBits((position shr 32).toInt())
            val y = Float.fromBits(position.toInt())
            if (view is NativeGroupLayout) return view.containsVisualPoint(x, y)
            if (view is NativePointerLayerShape) return view.containsPointerLayer(x, y)
            if (view == listView || view == statusView) {
                // List and status accept 30 dp of horizontal slop on both sides, so at density 2 x
                // runs from -60 to width + 60 while y must stay within the height; the negated
                // comparisons also reject NaN.
                val slop = (30f * density).roundToInt()
                if (!(x >= -slop) || !(x < Float.fromBits((size.packedValue shr 32).toInt()) + slop)) return false
                if (!(y >= 0f) || !(y < view.height)) return false
            } else when (view) {
                is LibraryExpansionViewport, is ReverbLibraryPlayerView, is ReverbLibraryRecordingRow -> {
                    if (!(x >= 0f) || !(x < view.width) || !(y >= 0f) || !(y < view.height)) return false
                }
            }
            return true
        }

        private var interopNodes = emptyList<NativeViewPhasePointerNode>()
        /**
         * A single-line input gets an interop node only when its parent is a
         * NativeAndroidInteropHost.
         */
        val interop = when (view) {
            is ReverbRecordingSpotlight -> {
                NativeAndroidInteropNode(view, view.nativeInteropRequests, {})
            }
            is ReverbSingleLineInputView -> (view.parent as? NativeAndroidInteropHost)
                ?.let { NativeAndroidInteropNode(view, it.nativeInteropRequests, {}) }
            else -> null
        }
        val click = (view as? NativeClickPhaseHost)?.let {
            // The predicate holds only while the binding is open and this Layout is still the one
            // cached for the view, so a node from a removed Layout fails it.
            NativeClickPhaseNode(view, it.nativeClickEndpoint) { !closed && layouts[view] === this@Layout }
        } ?: (view as? app.garravan.reverb.NativeClickPhaseHost)?.let {
            // The app's own click hosts (the undo card's action) take the app's node for their controller.
            app.garravan.reverb.NativeClickPhaseNode(view, it.nativeClickEndpoint) { _: Any? -> !closed && layouts[view] === this@Layout }
        }
        private val clickNodes = listOfNotNull<NativeViewPhasePointerNode>(click)
        private val shieldNodes = listOfNotNull<NativeViewPhasePointerNode>(
            if (view is NativeGroupLayout) object : NativeViewPhasePointerNode {
                override val view: View
                    get() = this@Layout.view

                override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit

                override fun cancel() = Unit
            } else null
        )
        private var scrimScrollSource = emptyList<NativeViewPhasePointerNode>()
        private var scrimScrollNodes = emptyList<NativeViewPhasePointerNode>()

        /**
         * Runs after interop is initialised, since property initialisers run in declaration order;
         * interopNodes stays empty for views without interop.
         */
        init {
            interopNodes = interop?.let {
                listOf<NativeViewPhasePointerNode>(
                    object : NativeViewPhasePointerNode by it {
                        // The spotlight keeps its pointers to itself; other interop views share.
                        override val shareWithSiblings: Boolean
                            get() = view !is ReverbRecordingSpotlight
                    }
                )
            } ?: emptyList()
        }
    }

    /**
     * Syncs the binding with content; it does nothing after close.
     */
    fun refresh() {
        if (closed) return
        val parentRevision = content.inlinePointerRevision
        val revisionChanged = inputRevision != parentRevision
        if (revisionChanged) {
            inputRevision = parentRevision
            scaffoldNodes = listOf(NativeLibraryPointerScaffoldNode(this, parentRevision))
            layouts.values.forEach {
                // try/finally lets the interop cancel run even when the click cancel throws.
                try {
                    it.click?.cancel()
                } finally {
                    it.interop?.cancel()
                }
            }
            edgeNode.cancel()
        }
        val distance = 64f * density
        // A new dismiss key, or a new distance after a density change, restarts any edge gesture
        // in progress.
        if (dismissKey != content.pointerDismissKey || dismissDistance != distance) {
            dismissKey = content.pointerDismissKey
            dismissDistance = distance
            edge.restart()
        }
        val native = content.listViewport
        // Compared by identity; a different viewport instance closes the old scroll owner before
        // the new one is built.
        val listChanged = native !== listView
        if (listChanged) {
            listScroll?.close()
            listView = native
            listScroll = native?.let {
                NativeLibraryScrollOwner(it, content.pointerEnvironment, frames, scope, content.nestedScroll) { _ -> parentInterested() }
            }
            listNodes = listScroll?.let { scroll ->
                listOf<NativeViewPhasePointerNode>(scroll.observerNode, NativeLibraryPointerScrollNode(scroll.dragNode, this))
            } ?: emptyList()
        }
        if (listChanged || revisionChanged) {
            // The old indicator layout is retired before its replacement, and the body's placed
            // check reads only the current one.
            indicatorHit?.retire()
            indicatorHit = native?.let { viewport ->
                NativeScrollIndicatorHitLayout(viewport, geometry, { it.x >= 0f && it.x < viewport.width && it.y >= 0f && it.y < viewport.height }, { viewport === listView })
            }
        }
        native?.sourceOverscroll?.let {
            // Overscroll effects stay on below API 31, or when inline info is inactive; turning
            // them off disposes and invalidates the effect.
            val effects = Build.VERSION.SDK_INT < 31 || !content.inlineInfoActive
            if (it.effectsEnabled != effects) {
                it.effectsEnabled = effects
                if (!effects) {
                    it.dispose()
                    native?.invalidate()
                }
            }
        }
        val status = content.statusViewport
        if (status !== statusView) {
            statusScroll?.close()
            statusView = status
            statusScroll = status?.let {
                NativeVerticalPhaseBinding(
                    it,
                    { configuration.scaledTouchSlop.toFloat() },
                    { configuration.scaledMaximumFlingVelocity.toFloat() },
                    { _: Any? -> parentInterested() }
                )
            }
            statusNodes = statusScroll?.let {
                Collections.unmodifiableList(
                    listOf<NativeViewPhasePointerNode>(it.observerNode, NativeLibraryPointerScrollNode(it.dragNode, this))
                )
            } ?: emptyList()
        }
        // filterNot copies the keys into a new list first, so removing from layouts during the
        // loop does not modify the map being iterated; detached views have their interop closed,
        // not just canceled.
        layouts.keys.filterNot(View::isAttachedToWindow).forEach {
            val layout = layouts.remove(it) ?: return@forEach
            try {
                layout.click?.cancel()
            } finally {
                layout.interop?.close()
            }
        }
    }

    /**
     * Idempotent; after this the scaffold node reports detached and click predicates no longer
     * hold.
     */
    override fun close() {
        if (closed) return
        closed = true
        indicatorHit?.retire()
        indicatorHit = null
        listScroll?.close()
        listScroll = null
        listView = null
        listNodes = emptyList()
        statusScroll?.close()
        statusScroll = null
        statusView = null
        statusNodes = emptyList()
        layouts.values.forEach {
            try {
                it.click?.cancel()
            } finally {
                it.interop?.close()
            }
        }
        layouts.clear()
        edgeNode.cancel()
    }
}
