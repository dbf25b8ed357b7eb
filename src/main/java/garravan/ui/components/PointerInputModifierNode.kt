/*
 * The pointer input that a NativeSheetTooltip takes: an event of pointer changes with the kind of
 * input it reports (hover enter or exit, press, release, cancel) and the long-press timeout, handed
 * to the node's handler. A change tells whether it is the primary pointer, its tool type and the
 * view it was hit on. The node stands over its view in the phased pointer dispatch: in the main
 * pass a first pointer going down reports Press and going up Release (a finger, tool type 1, is
 * Touch, any other tool Mouse), and a dispatch cancel reports Cancel.
 */
package garravan.ui.components

import android.view.View
import android.view.ViewConfiguration
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

enum class PointerInputEventType { Enter, Exit, Press, Release, Cancel }

enum class PointerType { Touch, Mouse }

class PointerInputChange(val isPrimary: Boolean, val type: PointerType, val target: Any?)

class PointerEvent(val changes: List<PointerInputChange>)

class PointerInputModifierNode(
    override val view: View,
    private val onPointerEvent: (PointerEvent, PointerInputEventType, Long) -> Unit,
) : NativeViewPhasePointerNode {
    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) {
        if (nativePointerPass != NativePointerPass.MAIN) return
        val first = nativeDragPointerEvent.changes.firstOrNull() ?: return
        val type = when {
            first.changedToDown -> PointerInputEventType.Press
            first.changedToUp -> PointerInputEventType.Release
            else -> return
        }
        val changes = nativeDragPointerEvent.changes.mapIndexed { index, change ->
            PointerInputChange(index == 0, if (change.type == 1) PointerType.Touch else PointerType.Mouse, view)
        }
        onPointerEvent(PointerEvent(changes), type, ViewConfiguration.getLongPressTimeout().toLong())
    }

    override fun cancel() {
        onPointerEvent(
            PointerEvent(listOf(PointerInputChange(true, PointerType.Touch, view))),
            PointerInputEventType.Cancel,
            ViewConfiguration.getLongPressTimeout().toLong(),
        )
    }
}
