/*
 * Sits on the sheet's painted surface so presses on the sheet do not fall through to what lies
 * under it: in the final pass it consumes every pressed change nothing else has consumed.
 */
package garravan.ui.components

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

class NativeSheetPointerShield(override val view: View) : NativeViewPhasePointerNode {
    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) {
        if (nativePointerPass != NativePointerPass.FINAL) return
        for (change in nativeDragPointerEvent.changes) {
            if (change.pressed && !change.consumption.consumed) change.consume()
        }
    }

    override fun cancel() = Unit
}
