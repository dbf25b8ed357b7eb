/*
 * The drag node of a library list's scroll owner in the phased pointer dispatch: it stands over
 * the list and hands each event and pass to the owner's drag router, which exists while the list
 * is attached; a cancel resets that router.
 */
package garravan.ui.reverb.home

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.nativeui.NativeLibraryScrollOwner
import garravan.ui.input.phase.NativeViewPhasePointerNode

internal class DragNode(private val owner: NativeLibraryScrollOwner) : NativeViewPhasePointerNode {
    override val view: View get() = owner.view

    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) {
        owner.router?.dispatch(nativeDragPointerEvent, nativePointerPass)
    }

    override fun cancel() {
        owner.router?.reset()
    }
}
