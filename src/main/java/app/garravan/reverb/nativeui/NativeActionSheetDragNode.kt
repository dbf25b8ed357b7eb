/*
 * Vertical drag handling for an action sheet's surface: pointer events go to a vertical drag
 * router whose start, delta, stop and cancel feed the sheet's drag channel. While the sheet has a
 * drag target (it is still settling), a new press picks the sheet up at once instead of waiting
 * for touch slop.
 */
package app.garravan.reverb.nativeui

import android.view.View
import android.view.ViewConfiguration
import app.garravan.reverb.NativeDragAxis
import app.garravan.reverb.NativeDragPointerRouter
import app.garravan.reverb.NativePointerPass
import app.garravan.reverb.NativeDragPointerChange
import app.garravan.reverb.NativeDragPointerEvent
import garravan.ui.input.phase.NativeViewPhasePointerNode

internal class NativeActionSheetDragNode(
    private val surface: View,
    val state: NativeActionSheetState,
    channel: NativeActionSheetDragChannel,
) : NativeViewPhasePointerNode {
    private val configuration = ViewConfiguration.get(surface.context)
    private val router = NativeDragPointerRouter(
        NativeDragAxis.VERTICAL,
        { configuration.scaledTouchSlop.toFloat() },
        { configuration.scaledMaximumFlingVelocity.toFloat() },
        { state.dragTarget != null },
        channel,
        { _: Any? -> false },
    )

    override val view: View get() = surface

    override fun dispatch(nativeDragPointerEvent: NativeDragPointerEvent, nativePointerPass: NativePointerPass) {
        router.setEnabled(state.dismissalAllowed())
        router.dispatch(nativeDragPointerEvent, nativePointerPass)
    }

    override fun cancel() = router.reset()

    /** Whether this change starts or continues a vertical drag of the sheet. */
    fun interested(change: NativeDragPointerChange): Boolean = state.dismissalAllowed() && router.interested(change)
}
