/*
 * Routes pointer dispatch and cancellation for one node to one of four behaviours picked by
 * classId: a slider router, an input gate, a vertical drag, or a pager that measures the
 * down-to-up displacement. The target and router fields are typed Any and cast on every call, so
 * they must hold the types that the classId branch expects or a ClassCastException is thrown. The
 * pager branch keeps its only cross-event state, the remembered down position, in the
 * MutatorMutex's mutex field. It writes the finished delta into the pager's downUpX and downUpY.
 */
package garravan.ui.input.phase

import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref
import garravan.ui.common.`NativeAxisDrag$State`
import garravan.ui.common.NativeVerticalDrag
import garravan.ui.components.SliderBody
import garravan.ui.foundation.MutatorMutex
import garravan.ui.geometry.Offset
import garravan.ui.reverb.onboarding.NativeOnboardingPager
import garravan.ui.reverb.onboarding.NativeOnboardingPlacedPagerViewport
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativeDragPointerRouter

class NativeDragPhaseNode(
    @JvmField val target: Any,
    @JvmField val router: Any,
    @JvmField val classId: Byte,
) : NativeViewPhasePointerNode {

    /**
     * For DRAG_ID the view is a Ref.ObjectRef filled in later, and reading it while the element is
     * still null throws. Any classId other than 0, 1 or 2 takes the pager viewport branch.
     */
    override val view: View get() = when (classId) {
        ROUTER_ID -> target as SliderBody
        GATE_ID -> target as ViewGroup
        DRAG_ID -> ((target as Ref.ObjectRef<*>).element
            ?: throw UninitializedPropertyAccessException("lateinit property root has not been initialized"))
            as PhasePointerRoot
        else -> target as NativeOnboardingPlacedPagerViewport
    }

    // The input gate keeps no state of its own to reset.
    private fun cancelInputGate() {}

    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) {
        when (classId) {
            ROUTER_ID -> (router as NativeDragPointerRouter).dispatch(event, pass)
            GATE_ID -> dispatchInputGate(event, pass)
            DRAG_ID -> (router as NativeVerticalDrag).dispatch(event, pass)
            else -> dispatchPage(event, pass)
        }
    }

    override fun cancel() {
        when (classId) {
            ROUTER_ID -> (router as NativeDragPointerRouter).reset()
            GATE_ID -> cancelInputGate()
            DRAG_ID -> cancelDrag()
            else -> cancelPage()
        }
    }

    // Swallows every change on the initial pass while the gate does not admit input.
    @Suppress("UNCHECKED_CAST")
    private fun dispatchInputGate(e: NativeDragPointerEvent, pass: NativePointerPass) {
        // The gate's router is a Boolean lambda evaluated on each initial pass. Passes other than
        // INITIAL are never touched, so consumption happens before later passes see the changes.
        if (pass == NativePointerPass.INITIAL && !(router as () -> Boolean)()) {
            for (c in e.changes) c.consume()
        }
    }

    private fun cancelDrag() {
        val drag = router as NativeVerticalDrag
        // The state is captured before restart() so that onCancel fires only for a drag that was
        // in DRAG state when the cancel arrived.
        val dragging = drag.state == `NativeAxisDrag$State`.DRAG
        drag.restart()
        if (dragging) drag.onCancel()
    }

    // Remembers the down position and hands the down-to-up delta to the pager once all pointers are up.
    private fun dispatchPage(e: NativeDragPointerEvent, pass: NativePointerPass) {
        if (pass == NativePointerPass.INITIAL) {
            val r = router as MutatorMutex
            val root = r.currentMutator as NativeOnboardingPager
            val p = e.changes
            // A null mutex means no gesture is in progress. A down stores the first change's
            // position and zeroes the previous delta.
            if ((r.mutex as Offset?) == null) {
                if (e.isDown()) {
                    r.mutex = Offset(p.first().position)
                    root.downUpX = 0f
                    root.downUpY = 0f
                }
            } else if (p.isNotEmpty() && p.all { it.changedToUp } && p.any { it.consumption.consumed }) {
                // A consumed release still ends the gesture, so the next down records a fresh start.
                r.mutex = null
            } else if (p.isNotEmpty() && p.all { it.changedToUp }) {
                val last = requireNotNull(r.mutex as Offset?)
                val d = Offset(p.first().position) - last
                // For example, a down at (10, 20) and an up at (40, 5) give downUpX 30 and downUpY
                // -15, with x in the high 32 bits and y in the low 32 bits.
                root.downUpX = Float.fromBits((d.packedValue shr 32).toInt())
                root.downUpY = Float.fromBits((d.packedValue and 0xffffffffL).toInt())
                // Clearing the position ends the gesture, so the next down records a fresh start.
                r.mutex = null
            }
        }
    }

    /**
     * Only the stored down position is dropped; the last downUpX and downUpY stay on the pager.
     */
    private fun cancelPage() {
        (router as MutatorMutex).mutex = null
    }
}

/**
 * Roles selected by classId; any other value means the pager role.
 */
private const val ROUTER_ID: Byte = 0
private const val GATE_ID: Byte = 1
private const val DRAG_ID: Byte = 2
