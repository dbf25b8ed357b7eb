/*
 * A pointer node for an AboutSurface that reports the surface as its view and ignores every
 * dispatched event and every cancel.
 */
package app.garravan.reverb.nativeui

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

internal class ShieldPointerNode(private val surface: AboutSurface) : NativeViewPhasePointerNode {
    override val view: View get() = surface
    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit
    override fun cancel() = Unit
}
