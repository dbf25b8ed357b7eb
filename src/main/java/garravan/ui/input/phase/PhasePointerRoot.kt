/*
 * Turns Android touch and mouse MotionEvents into pointer frames and routes each frame to
 * hit-tested nodes. An accepted event becomes a NativeRootPointerFrame whose changes carry ids
 * that stay stable across events through source.previous, keyed by the Android pointer id. New
 * presses are hit-tested through hitLayout and merged into the branch tree rooted at
 * paths.queuedPosition. paths.dispatch then runs PhasePointerRootLambda once per node, and every
 * node it bound is unbound afterwards, even when dispatch throws. Cancel and detach both clear the
 * tracked pointers, reset the mouse flag and cancel the paths.
 */
package garravan.ui.input.phase

import android.content.Context
import android.os.Build
import android.view.MotionEvent
import android.widget.FrameLayout

import app.garravan.reverb.FlacEncoderFinalizer
import app.garravan.reverb.InlinePlaybackSeekQueue

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import garravan.ui.geometry.Offset
import app.garravan.reverb.NativePointerHistory
import app.garravan.reverb.NativeRootPointerChange
import app.garravan.reverb.NativeRootPointerFrame
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerHitScore
import app.garravan.reverb.NativeMotionPointerSource
import app.garravan.reverb.`NativeMotionPointerSource$Previous`

/**
 * Subclasses supply coordinates, which maps a node's view to its coordinate transform, hitLayout
 * for hit testing, and prepareCoordinates, which runs before any position is read from an event;
 * drop and stylusHandwriting are only handed on to source.
 */
abstract class PhasePointerRoot(
    context: Context,
    drop: (Offset) -> Offset,
    val coordinates: (Any?) -> NativePointerCoordinates,
    val hitLayout: NativeViewPointerHitLayout,
    val prepareCoordinates: (MotionEvent) -> Unit,
    stylusHandwriting: Boolean,
) : FrameLayout(context) {
    /**
     * Holds the per-pointer tracking map previous, the id counter nextId and the admission flags,
     * all of which are read and written by dispatchTouchEvent.
     */
    val source = NativeMotionPointerSource(
        drop,
        stylusHandwriting,
    )
    /**
     * queuedPosition starts as an empty mutable list and serves as the top level of the branch
     * tree that new presses are merged into.
     */
    val paths = InlinePlaybackSeekQueue().also { queue ->
        queue.queuedPosition = ArrayList<Any?>()
    }

    /**
     * After this runs, a pointer that is still down gets a fresh id and previouslyPressed false on
     * its next event, because its retiring entry is gone.
     */
    fun cancelPointerInput() {
        source.previous.clear()
        source.admission.admittedMouseStream = false
        paths.cancel()
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // Only down, up, move and the two pointer actions are turned into frames; every other
        // action goes straight to FrameLayout.
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP -> Unit

            MotionEvent.ACTION_CANCEL -> {
                // Read before cancelling, so the cancel is consumed only if the branch tree had
                // entries when it arrived.
                val hadPointers = (paths.queuedPosition as ArrayList<*>).isNotEmpty()
                cancelPointerInput()
                if (hadPointers) return true
                return super.dispatchTouchEvent(event)
            }

            else -> return super.dispatchTouchEvent(event)
        }
        // Runs before any coordinates are read from the event.
        prepareCoordinates(event)
        val retiring = source.previous
        val waiters = source.admission
        val frameAction = event.actionMasked
        val frame: NativeRootPointerFrame?
        if (frameAction == MotionEvent.ACTION_CANCEL) {
            retiring.clear()
            waiters.admittedMouseStream = false
            frame = null
        } else {
            // Touchpad two-finger swipe (3) or pinch (5) classification.
            val touchpadGesture = Build.VERSION.SDK_INT >= 34 &&
                (event.classification == 3 || event.classification == 5)
            val inputSource = event.source
            val hasMouseTool = (0 until event.pointerCount).any { index ->
                event.getToolType(index) == MotionEvent.TOOL_TYPE_MOUSE
            }
            val buttonState = event.buttonState
            // Touch events are always accepted. Mouse events need mouseButtons and
            // admittedMouseStream set on DOWN, which happens when the event is not a touchpad
            // gesture and either a button is held or the source is not a mouse source; e.g. a
            // primary-button mouse DOWN sets the flag, its moves pass, and its UP passes and then
            // clears the flag.
            val accepted = when (frameAction) {
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_MOVE,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP -> {
                    if (!nativeMouseSource(inputSource) && !hasMouseTool) {
                        if (frameAction == MotionEvent.ACTION_DOWN) {
                            waiters.admittedMouseStream = false
                        }
                        true
                    } else if (waiters.mouseButtons) {
                        if (frameAction == MotionEvent.ACTION_DOWN) {
                            waiters.admittedMouseStream = !touchpadGesture &&
                                (buttonState != 0 || !nativeMouseSource(inputSource))
                        }
                        val spent = waiters.admittedMouseStream
                        if (frameAction == MotionEvent.ACTION_UP) {
                            waiters.admittedMouseStream = false
                        }
                        spent
                    } else {
                        false
                    }
                }

                else -> false
            }
            if (accepted) {
                // A DOWN starts a new gesture, so entries left from an earlier gesture must not
                // lend their ids.
                if (frameAction == MotionEvent.ACTION_DOWN) {
                    retiring.clear()
                }
                val pointerChanges = ArrayList<NativeRootPointerChange>(event.pointerCount)
                for (index in 0 until event.pointerCount) {
                    val pointerId = event.getPointerId(index)
                    val previous = retiring[pointerId]
                    // A pointer that stays down keeps its id; a new one takes nextId and the
                    // counter moves on by one.
                    val id = previous?.id ?: source.nextId++
                    val position = Offset(
                        (event.getX(index).toRawBits().toLong() shl 32) or
                            (event.getY(index).toRawBits().toLong() and 0xffffffffL),
                    )
                    // Pointer 0 uses rawX/rawY on every API level; other pointers need
                    // getRawX(index) from API 29, or source.lock to derive a screen position from
                    // the local one on older releases.
                    val screenPosition = when {
                        index == 0 -> Offset(
                            (event.rawX.toRawBits().toLong() shl 32) or
                                (event.rawY.toRawBits().toLong() and 0xffffffffL),
                        )

                        Build.VERSION.SDK_INT >= 29 -> Offset(
                            (event.getRawX(index).toRawBits().toLong() shl 32) or
                                (event.getRawY(index).toRawBits().toLong() and 0xffffffffL),
                        )

                        else -> source.rootToScreen(position)
                    }
                    // UP releases every pointer in the event, while POINTER_UP releases only the
                    // pointer at actionIndex.
                    val released = frameAction == MotionEvent.ACTION_UP ||
                        (frameAction == MotionEvent.ACTION_POINTER_UP && index == event.actionIndex)
                    // Pointer type: 0 unknown, 1 touch, 2 mouse, 3 stylus, 4 eraser.
                    val type = when (event.getToolType(index)) {
                        // A finger reported by a mouse source is typed as a mouse.
                        MotionEvent.TOOL_TYPE_FINGER -> if (nativeMouseSource(event.source)) 2 else 1
                        MotionEvent.TOOL_TYPE_STYLUS -> 3
                        MotionEvent.TOOL_TYPE_MOUSE -> 2
                        MotionEvent.TOOL_TYPE_ERASER -> 4
                        else -> 0
                    }
                    val historySize = event.historySize
                    // Historical samples share their timestamps across pointers, so only the
                    // coordinates are read per index.
                    val history = if (historySize == 0) {
                        emptyList<NativePointerHistory>()
                    } else {
                        val samples = ArrayList<NativePointerHistory>(historySize)
                        for (sample in 0 until historySize) {
                            // A NaN coordinate fails the check below because every comparison with
                            // NaN is false, and an infinite one exceeds Float.MAX_VALUE.
                            val historicalX = event.getHistoricalX(index, sample)
                            val historicalY = event.getHistoricalY(index, sample)
                            // Skip historical samples that are not finite.
                            if (abs(historicalX) <= Float.MAX_VALUE && abs(historicalY) <= Float.MAX_VALUE) {
                                samples.add(
                                    NativePointerHistory(
                                        event.getHistoricalEventTime(sample),
                                        Offset(
                                            (historicalX.toRawBits().toLong() shl 32) or
                                                (historicalY.toRawBits().toLong() and 0xffffffffL),
                                        ).packedValue,
                                    ),
                                )
                            }
                        }
                        samples
                    }
                    // For a pointer seen for the first time, previousScreenPosition falls back to
                    // the current position, so a first press reports no movement and
                    // previouslyPressed is false.
                    pointerChanges.add(
                        NativeRootPointerChange(
                            id,
                            pointerId,
                            event.eventTime,
                            screenPosition.packedValue,
                            previous?.screenPosition ?: screenPosition.packedValue,
                            !released,
                            previous != null,
                            type,
                            position.packedValue,
                            history,
                        ),
                    )
                    // Pointers still down are stored with this event's screen position, so it
                    // becomes previousScreenPosition next time; released ones are removed, so a
                    // later press with the same Android id gets a new id.
                    if (!released) {
                        val tracked = previous ?: `NativeMotionPointerSource$Previous`(id, screenPosition.packedValue)
                        tracked.screenPosition = screenPosition.packedValue
                        retiring[pointerId] = tracked
                    } else {
                        retiring.remove(pointerId)
                    }
                }
                val primaryPressed = (event.buttonState and MotionEvent.BUTTON_PRIMARY) != 0
                // The dispatch state starts open and is read again after dispatch to decide
                // whether ancestors may intercept.
                frame = NativeRootPointerFrame(pointerChanges, primaryPressed)
            } else {
                frame = null
            }
        }
        // Rejected events, and frames cancelled above, fall back to FrameLayout's own dispatch.
        if (frame == null) return super.dispatchTouchEvent(event)
        val detached = Ref.ObjectRef<MutableList<NativePointerPhaseTree.Branch>?>()
        val touchPaths = paths.queuedPosition as ArrayList<NativePointerPhaseTree.Branch>
        val activationPaths = touchPaths
        // Any branches that pruneDetached places in detached are cancelled before the new frame is
        // routed.
        InlinePlaybackSeekQueue.pruneDetached(detached, touchPaths)
        detached.element?.let { branches -> InlinePlaybackSeekQueue.cancelBranches(branches) }
        // Only new presses are hit-tested; pointers that were already down keep the branches they
        // joined at their press.
        frame.changes.forEach { change ->
            if (change.pressed && !change.previouslyPressed) {
                val id = change.id
                val hitNodes = ArrayList<NativeViewPhasePointerNode>()
                val hitTargets = ArrayList<NativePointerHitScore>()
                val hitDepth = Ref.IntRef()
                hitDepth.element = -1
                nativePointerHitPathHit(
                    Offset(change.screenPosition),
                    change.type,
                    hitDepth,
                    hitTargets,
                    hitNodes,
                    hitLayout,
                    true,
                )
                // Merge the hit chain into the branch tree, one level per node.
                var branches = activationPaths
                // For example, with hit chain [A, B] and a tree holding A with child C, A is found
                // and gains the id, then B is not among A's children, so a new branch B is added
                // under A holding the id.
                for (node in hitNodes) {
                    var branch = branches.firstOrNull { candidate -> candidate.node === node }
                    if (branch == null) {
                        branch = NativePointerPhaseTree.Branch(node)
                        branches.add(branch)
                    }
                    branch.pointers.add(id)
                    branches = branch.children
                }
            }
        }
        // Collects every node that the dispatch callback binds, so each can be unbound below.
        val touchTargets = ArrayList<NativeViewPhasePointerNode>()
        val settled = try {
            // paths.dispatch calls the arity-0 PhasePointerRootLambda per node, passing the node
            // and its pointer ids.
            val dispatched = paths.dispatch(
                @Suppress("UNCHECKED_CAST")
                (PhasePointerRootLambda(this, frame, touchTargets, event, 0) as (NativeViewPhasePointerNode, Set<Long>) -> NativeDragPointerEvent),
            )
            // After an up, the ids of changes that are no longer pressed are released from the
            // branch tree.
            if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_POINTER_UP) {
                val released = frame.changes.filterNot { change ->
                    change.pressed
                }.mapTo(LinkedHashSet()) { change -> change.id }
                InlinePlaybackSeekQueue.releaseIn(released, activationPaths)
            }
            // turn is true only while the shared dispatch state is still open after dispatch.
            val turn = frame.dispatchState.suppressMovementConsumption.not()
            if (turn && frame.changes.isNotEmpty()) {
                // A consumed move keeps ancestors from intercepting the gesture.
                val blocked = frame.changes.firstOrNull { change ->
                    change.screenPosition != change.previousScreenPosition && change.consumption.consumed
                }
                if (blocked != null) parent?.requestDisallowInterceptTouchEvent(true)
            }
            dispatched
        } catch (failure: Throwable) {
            // On a dispatch failure every bound node is still unbound; cleanup errors become
            // suppressed exceptions on the original, which is rethrown.
            for (node in touchTargets) {
                try {
                    node.bindMotion(null, null, 0)
                } catch (cleanupFailure: Throwable) {
                    if (cleanupFailure !== failure) failure.addSuppressed(cleanupFailure)
                }
            }
            throw failure
        }
        // Unbind every node even if one fails; later failures are suppressed into the first.
        var cleanupFailure: Throwable? = null
        for (node in touchTargets) {
            try {
                node.bindMotion(null, null, 0)
            } catch (failure: Throwable) {
                val first = cleanupFailure
                if (first == null) {
                    cleanupFailure = failure
                } else if (failure !== first) {
                    first.addSuppressed(failure)
                }
            }
        }
        // A cleanup failure replaces the dispatch result, but only after every node has been
        // unbound.
        cleanupFailure?.let { throw it }
        return settled
    }

    override fun onDetachedFromWindow() {
        // super.onDetachedFromWindow runs even if cancelling the pointer input throws.
        try {
            cancelPointerInput()
        } finally {
            super.onDetachedFromWindow()
        }
    }
}
