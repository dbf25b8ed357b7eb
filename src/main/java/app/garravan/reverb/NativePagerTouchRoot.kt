/*
 * Turns each Android touch stream reaching this FrameLayout into pointer frames and dispatches
 * them along hit-tested paths of pointer nodes. dispatchTouchEvent first admits or rejects the
 * event by its source and tool type. For an admitted event it builds one change per pointer, with
 * a stable id, screen and view-local positions and history, and keeps per-pointer state in
 * source.previous between events. New presses are hit-tested with nativePointerHit and merged into
 * the shared phase tree, which then dispatches to each node with its own pointer set. Rejected
 * actions fall through to the normal FrameLayout dispatch, and cancelling or detaching clears all
 * pointer state.
 */
package app.garravan.reverb

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

import kotlin.jvm.internal.Ref

import garravan.ui.geometry.Offset
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.input.phase.NativeViewPointerHitLayout
import garravan.ui.input.phase.NativePointerCoordinates
import garravan.ui.input.phase.NativePointerPhaseTree
import garravan.ui.input.phase.nativeMouseSource

abstract class NativePagerTouchRoot(
    context: Context,
    rootToScreen: (Offset) -> Offset,
    private val coordinates: (View) -> NativePointerCoordinates,
    private val hitLayout: NativeViewPointerHitLayout,
    private val prepareCoordinates: (MotionEvent) -> Unit,
    hasViewScopedPointerModifiers: Boolean
) : FrameLayout(context) {
    /**
     * Holds the state that spans events: the map from Android pointer id to tracked pointer, the
     * mouse admission flags and the counter for new pointer ids.
     */
    private val source = NativeMotionPointerSource(rootToScreen, hasViewScopedPointerModifiers)
    /**
     * Tree of hit paths; each branch holds a node and the ids of every pointer whose hit path
     * passes through it.
     */
    private val paths = NativePointerPhaseTree()

    /**
     * Clears the tree, the pointer map and mouse admission so the next stream starts fresh; nextId
     * is left as it is, so ids given after a cancel differ from earlier ones.
     */
    fun cancelPointerInput() {
        paths.cancel()
        source.previous.clear()
        source.admission.admittedMouseStream = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // A cancel ends every tracked pointer, and it counts as handled only when this root had
        // pointers; otherwise children get the normal cancel.
        if (ev.actionMasked == MotionEvent.ACTION_CANCEL) {
            val hadPointers = paths.roots.isNotEmpty()
            cancelPointerInput()
            return if (hadPointers) true else super.dispatchTouchEvent(ev)
        }
        // Other actions, such as hover or scroll, skip this pipeline and go through FrameLayout's
        // own dispatch.
        if (ev.actionMasked != MotionEvent.ACTION_DOWN &&
            ev.actionMasked != MotionEvent.ACTION_UP &&
            ev.actionMasked != MotionEvent.ACTION_MOVE &&
            ev.actionMasked != MotionEvent.ACTION_POINTER_DOWN &&
            ev.actionMasked != MotionEvent.ACTION_POINTER_UP
        ) return super.dispatchTouchEvent(ev)
        // Runs before any position or coordinates are read from the event.
        prepareCoordinates(ev)
        val previous = source.previous
        val admission = source.admission
        val frameAction = ev.actionMasked
        val frame: NativeRootPointerFrame?
        if (frameAction == MotionEvent.ACTION_CANCEL) {
            source.previous.clear()
            admission.admittedMouseStream = false
            frame = null
        } else {
            // Touchpad two-finger swipe (3) or pinch (5) classifications.
            val touchpadGesture = Build.VERSION.SDK_INT >= 34 &&
                (ev.classification == 3 || ev.classification == 5)
            val eventSource = ev.source
            val hasMouseTool = (0 until ev.pointerCount).any { ev.getToolType(it) == MotionEvent.TOOL_TYPE_MOUSE }
            val buttonState = ev.buttonState
            val admitted = if (frameAction == MotionEvent.ACTION_DOWN ||
                frameAction == MotionEvent.ACTION_UP ||
                frameAction == MotionEvent.ACTION_MOVE ||
                frameAction == MotionEvent.ACTION_POINTER_DOWN ||
                frameAction == MotionEvent.ACTION_POINTER_UP
            ) {
                // An event with neither a mouse source nor a mouse tool is admitted, and a fresh
                // down also ends any earlier mouse stream.
                if (!nativeMouseSource(eventSource) && !hasMouseTool) {
                    if (frameAction == MotionEvent.ACTION_DOWN) {
                        admission.admittedMouseStream = false
                    }
                    true
                } else if (admission.mouseButtons) {
                    if (frameAction == MotionEvent.ACTION_DOWN) {
                        // On a down, the stream is admitted unless it is a touchpad swipe or
                        // pinch; from a mouse source it also needs a pressed button, while a mouse
                        // tool on another source needs none.
                        admission.admittedMouseStream = !touchpadGesture &&
                            (buttonState != 0 || !nativeMouseSource(eventSource))
                    }
                    // Read before the reset below, so the up that ends an admitted stream is
                    // itself delivered.
                    val admittedStream = admission.admittedMouseStream
                    if (frameAction == MotionEvent.ACTION_UP) {
                        admission.admittedMouseStream = false
                    }
                    admittedStream
                } else {
                    false
                }
            } else {
                false
            }
            frame = if (admitted) {
                if (frameAction == MotionEvent.ACTION_DOWN) {
                    // A down starts a new stream, so stale entries from an interrupted one cannot
                    // lend their ids or positions.
                    previous.clear()
                }
                val frameChanges = ArrayList<NativeRootPointerChange>(ev.pointerCount)
                val pointerCount = ev.pointerCount
                for (index in 0 until pointerCount) {
                    val pointerId = ev.getPointerId(index)
                    var previousPointer = previous[pointerId]
                    // A known Android pointer id keeps its earlier id, and a new one takes the
                    // next counter value, so an Android id reused after a lift gets a fresh id.
                    val id = if (previousPointer != null) previousPointer.id else source.nextId++
                    val lastScreenPosition = previousPointer?.screenPosition
                    // Offsets pack x into the high and y into the low 32 bits.
                    val position = Offset(
                        (ev.getX(index).toRawBits().toLong() shl 32) or
                            (ev.getY(index).toRawBits().toLong() and 0xffffffffL)
                    )
                    // Pointer 0 takes rawX/rawY. Other pointers need getRawX(index) from API 29,
                    // and below that their view-local position goes through rootToScreen.
                    val screenPosition = if (index == 0) {
                        Offset(
                            (ev.rawX.toRawBits().toLong() shl 32) or
                                (ev.rawY.toRawBits().toLong() and 0xffffffffL)
                        )
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        Offset(
                            (ev.getRawX(index).toRawBits().toLong() shl 32) or
                                (ev.getRawY(index).toRawBits().toLong() and 0xffffffffL)
                        )
                    } else {
                        source.rootToScreen(position)
                    }
                    // An up releases its pointer, while a pointer-up releases only the pointer at
                    // actionIndex and leaves the others pressed.
                    val released = frameAction == MotionEvent.ACTION_UP ||
                        (frameAction == MotionEvent.ACTION_POINTER_UP && index == ev.actionIndex)
                    // Pointer types: 1 touch, 2 mouse, 3 stylus, 4 eraser, 0 unknown.
                    val type = when (ev.getToolType(index)) {
                        // A finger on a mouse source is reported as a mouse pointer.
                        MotionEvent.TOOL_TYPE_FINGER -> if (!nativeMouseSource(ev.source)) 1 else 2
                        MotionEvent.TOOL_TYPE_STYLUS -> 3
                        MotionEvent.TOOL_TYPE_MOUSE -> 2
                        MotionEvent.TOOL_TYPE_ERASER -> 4
                        else -> 0
                    }
                    val historySize = ev.historySize
                    // History keeps view-local positions with their sample times, and samples with
                    // a non-finite coordinate are dropped.
                    val history: List<NativePointerHistory> = if (historySize == 0) {
                        emptyList()
                    } else {
                        val samples = ArrayList<NativePointerHistory>(historySize)
                        for (sample in 0 until historySize) {
                            val historicalX = ev.getHistoricalX(index, sample)
                            val historicalY = ev.getHistoricalY(index, sample)
                            if (historicalX.isFinite() && historicalY.isFinite()) {
                                samples.add(
                                    NativePointerHistory(
                                        ev.getHistoricalEventTime(sample),
                                        Offset(
                                            (historicalX.toRawBits().toLong() shl 32) or
                                                (historicalY.toRawBits().toLong() and 0xffffffffL)
                                        ).packedValue
                                    )
                                )
                            }
                        }
                        samples
                    }
                    // A pointer seen for the first time has a previous position equal to its
                    // current one and previouslyPressed false, so it shows no movement and counts
                    // as a new press.
                    frameChanges.add(
                        NativeRootPointerChange(
                            id,
                            pointerId,
                            ev.eventTime,
                            screenPosition.packedValue,
                            lastScreenPosition ?: screenPosition.packedValue,
                            !released,
                            previousPointer != null,
                            type,
                            position.packedValue,
                            history
                        )
                    )
                    // A pressed pointer stores its latest screen position to serve as the next
                    // event's previous position; a released one leaves the map.
                    if (!released) {
                        if (previousPointer == null) {
                            previousPointer = `NativeMotionPointerSource$Previous`(id, screenPosition.packedValue)
                        }
                        previousPointer.screenPosition = screenPosition.packedValue
                        previous[pointerId] = previousPointer
                    } else {
                        previous.remove(pointerId)
                    }
                }
                NativeRootPointerFrame(frameChanges, (ev.buttonState and MotionEvent.BUTTON_PRIMARY) != 0)
            } else {
                null
            }
        }
        // Rejected events go to FrameLayout's dispatch instead.
        if (frame == null) return super.dispatchTouchEvent(ev)
        val changes = frame.changes
        val previousRoots = paths.roots
        val phaseRoots = paths.roots
        paths.pruneDetached()
        changes.forEach {
            // Only pointers pressed in this event are hit-tested, so a pointer already down keeps
            // the path found at its press.
            if (it.pressed && !it.previouslyPressed) {
                val hit = ArrayList<NativeViewPhasePointerNode>()
                val scores = ArrayList<NativePointerHitScore>()
                // -1 marks an empty path, so the search scores everything from the first entry.
                val parentPathIndex = Ref.IntRef()
                parentPathIndex.element = -1
                nativePointerHit(Offset(it.screenPosition), it.type, parentPathIndex, scores, hit, hitLayout, true)
                // hit runs from outer to inner node. Each step reuses the sibling branch holding
                // that same node instance, or adds one, and records the pointer there; for
                // example, paths A,B and A,C share branch A with both ids, and B and C become its
                // children.
                var siblings = phaseRoots
                for (node in hit) {
                    val branch = siblings.firstOrNull { branch -> branch.node === node } ?: (NativePointerPhaseTree.Branch(node).also(siblings::add))
                    branch.pointers += it.id
                    siblings = branch.children
                }
            }
        }
        // Nodes bound during dispatch, so the finally block can unbind each of them even if
        // dispatch throws.
        val attached = mutableListOf<NativeViewPhasePointerNode>()
        try {
            val dispatched = paths.dispatch { node, pointers ->
                val coordinates = this.coordinates(node.view)
                // One bit per Android pointer id routed to this node; for example, Android ids 0
                // and 2 give 0b101.
                var pointerIdBits = 0
                changes.forEach {
                    if (pointers.contains(it.id)) pointerIdBits = pointerIdBits or (1 shl it.androidPointerId)
                }
                node.bindMotion(ev, coordinates, pointerIdBits)
                attached += node
                val origin = coordinates.originOnScreen
                NativeDragPointerEvent(
                    changes.filter { pointers.contains(it.id) }.mapTo(ArrayList()) {
                        NativeDragPointerChange(
                            it.id,
                            it.timeMillis,
                            coordinates.local_hQBYu9c(it.screenPosition),
                            coordinates.local_hQBYu9c(it.previousScreenPosition),
                            it.pressed,
                            it.previouslyPressed,
                            it.type,
                            it.originalPosition,
                            it.history,
                            it.consumption
                        )
                    },
                    origin,
                    frame.primaryMouseButtonPressed,
                    frame.dispatchState
                )
            }
            // A node detached during this dispatch is cancelled with the nodes below it, before a
            // lift's release drops its branch.
            paths.pruneDetached()
            // Lifted pointer ids leave the tree only after dispatch, so handlers still see the
            // lift.
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                paths.release(changes.filterNot { it.pressed }.mapTo(LinkedHashSet()) { it.id })
            }
            // When a consumed change actually moved, the parent is asked not to intercept the rest
            // of this stream, unless the dispatch state suppresses movement consumption.
            if (!frame.dispatchState.suppressMovementConsumption &&
                changes.any { it.screenPosition != it.previousScreenPosition && it.consumption.consumed }) {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            return dispatched
        } finally {
            // Unbinds every node reached, so no node keeps this MotionEvent after dispatch.
            attached.forEach { it.bindMotion(null, null, 0) }
        }
    }

    /**
     * Detaching ends all pointer input, so no state survives into a later attach.
     */
    override fun onDetachedFromWindow() {
        cancelPointerInput()
        super.onDetachedFromWindow()
    }
}
