/*
 * Drives a horizontal swipe detector through the states DOWN, SLOP, DRAG and WAIT_UP, keeping its
 * pointer id, accumulated movement, threshold and pending check on the detector itself. The
 * INITIAL pass is ignored. The main pass advances the state machine and fires onStart, onDelta,
 * onEnd or onCancel. The FINAL pass either resets WAIT_UP to DOWN once no pointer is pressed, or
 * checks whether a change left unconsumed in SLOP was consumed by someone else in between.
 * cancel() resets everything from any state.
 */
package app.garravan.reverb

import android.view.View

import kotlin.jvm.internal.Ref
import garravan.ui.input.phase.NativeViewPhasePointerNode
import garravan.ui.geometry.Offset

class NativeHomeSwipeDragNode(
    private val root: Ref.ObjectRef<NativePagerTouchRoot>,
    private val detector: NativeHomeHorizontalDrag,
) : NativeViewPhasePointerNode {
    override val view: View
        get() = root.element
            ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized")

    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
        with(detector) {
            val changes = event.changes
            if (pass != NativePointerPass.INITIAL) {
                if (
                    state == NativeHomeHorizontalDrag.State.WAIT_UP &&
                    pass == NativePointerPass.FINAL
                ) {
                    // While any pointer stays down the detector stays in WAIT_UP, so a new gesture
                    // only starts after a full release.
                    if (changes.any(NativeDragPointerChange::pressed)) return
                    state = NativeHomeHorizontalDrag.State.DOWN
                    // Long.MIN_VALUE serves as the marker for no tracked pointer.
                    pointerId = Long.MIN_VALUE
                    accumulated = 0f
                    verifyFinal = null
                    return
                }
                if (pass == NativePointerPass.FINAL) {
                    // verifyFinal is cleared before it is checked, so each pending id is checked
                    // in one FINAL pass only.
                    val id = verifyFinal
                    verifyFinal = null
                    if (id == null) return
                    // Another handler consumed the sub-slop movement between passes, so this
                    // gesture is given up.
                    if (changes.find { it.id == id }?.consumption?.consumed == true) {
                        state = NativeHomeHorizontalDrag.State.WAIT_UP
                    }
                    return
                }
                when (state) {
                    NativeHomeHorizontalDrag.State.DOWN -> {
                        // Only a batch made up entirely of fresh downs starts tracking.
                        if (changes.isEmpty() || !changes.all { it.changedToDown }) return
                        // The first down in the batch becomes the tracked pointer.
                        val change = changes.first()
                        pointerId = change.id
                        accumulated = 0f
                        // For a change whose type is 2 the threshold is the touch slop divided by
                        // 144, otherwise the full slop.
                        threshold = (if (change.type == 2) touchSlop() / 144f else touchSlop())
                        state = NativeHomeHorizontalDrag.State.SLOP
                    }

                    NativeHomeHorizontalDrag.State.SLOP -> {
                        val change = changes.find { it.id == pointerId }
                        if (change == null || change.consumption.consumed) {
                            state = NativeHomeHorizontalDrag.State.WAIT_UP
                            return
                        }
                        if (change.changedToUp) {
                            // When the tracked pointer lifts, tracking moves to any pointer that
                            // is still pressed instead of ending.
                            val other = changes.find { it.pressed }
                            if (other == null) {
                                state = NativeHomeHorizontalDrag.State.WAIT_UP
                            } else {
                                pointerId = other.id
                            }
                            return
                        }
                        accumulated += change.deltaX
                        // Example with a threshold of 8: deltas of 3 then 6 give 9, so replay is 9
                        // - 8 = 1. With -9 it is -9 + 8 = -1, so only the movement past the slop
                        // is sent.
                        if (kotlin.math.abs(accumulated) >= threshold) {
                            val replay = accumulated - kotlin.math.sign(accumulated) * threshold
                            change.consume()
                            state = NativeHomeHorizontalDrag.State.DRAG
                            // The position packs x in the high 32 bits and y in the low 32 bits,
                            // both as float bits.
                            onStart(Offset(Float.fromBits((change.position ushr 32).toInt()), Float.fromBits(change.position.toInt())))
                            onDelta(replay)
                        } else {
                            // Remembers the id so the FINAL pass can see whether anyone else
                            // consumed this unclaimed movement.
                            verifyFinal = change.id
                        }
                    }

                    NativeHomeHorizontalDrag.State.DRAG -> {
                        val emitCancel = onCancel
                        val change = changes.find { it.id == pointerId }
                        if (change == null) {
                            state = NativeHomeHorizontalDrag.State.WAIT_UP
                            emitCancel()
                            return
                        }
                        val consumed = change.consumption.consumed
                        if (change.changedToUp) {
                            val next = changes.find { it.pressed }
                            if (next == null) {
                                state = NativeHomeHorizontalDrag.State.WAIT_UP
                                // The drag ends with onEnd only if the final up was not consumed
                                // by another handler, otherwise with onCancel.
                                if (consumed) emitCancel() else onEnd()
                            } else {
                                pointerId = next.id
                            }
                            return
                        }
                        // Zero horizontal movement is skipped without consuming, so a consumed
                        // vertical-only change does not cancel.
                        if (change.deltaX == 0f) return
                        if (consumed) {
                            state = NativeHomeHorizontalDrag.State.WAIT_UP
                            emitCancel()
                        } else {
                            onDelta(change.deltaX)
                            // Consuming each applied delta claims the movement for this drag
                            // against later handlers.
                            change.consume()
                        }
                    }

                    NativeHomeHorizontalDrag.State.WAIT_UP -> Unit
                }
            }
        }
    }

    override fun cancel() {
        with(detector) {
            // onCancel fires only if a drag had started, so a reset during DOWN, SLOP or WAIT_UP
            // is silent.
            val wasDragging = state == NativeHomeHorizontalDrag.State.DRAG
            state = NativeHomeHorizontalDrag.State.DOWN
            pointerId = Long.MIN_VALUE
            accumulated = 0f
            verifyFinal = null
            if (wasDragging) onCancel()
        }
    }
}

// The change's horizontal movement: x sits in the high 32 bits of the packed delta.
private val NativeDragPointerChange.deltaX: Float
    get() = Float.fromBits((getDelta_d4jUCHQ() ushr 32).toInt())
