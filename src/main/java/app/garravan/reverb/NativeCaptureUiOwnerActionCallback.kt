/*
 * Runs one of four no-argument actions picked by classId against an untyped target, casting the
 * target to the type that id expects. Only id 2 returns a real value, the animator duration scale
 * from a Context; every other branch returns Unit.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.reverbAnimatorDurationScale
import android.content.Context
import app.garravan.reverb.nativeui.NativeSheetDragHandle
import app.garravan.reverb.nativeui.SettingsQuickTilesView

class NativeCaptureUiOwnerActionCallback(
    private val classId: Byte,
    private val target: Any
) : () -> Any? {
    override fun invoke(): Any? {
        when (classId) {
            // Clears both the one-shot and the looping blob controllers; an id paired with the
            // wrong target type throws ClassCastException at the cast.
            0.toByte() -> {
                val owner = target as NativeCaptureUiOwner
                owner.oneShotBlobController.clear()
                owner.loopingBlobController.clear()
            }
            1.toByte() ->
                (target as NativeSheetDragHandle).performClick()
            2.toByte() -> return (target as Context).reverbAnimatorDurationScale()
            else -> {
                val owner = (target as SettingsQuickTilesView).owner
                // The tile options refresh only when the view is interactive and an action
                // revision exists; otherwise this branch does nothing.
                if (owner.interactive && owner.actionRevision() != null) {
                    QuickSaveTileOptions.refresh(owner.context)
                }
            }
        }
        return Unit
    }
}
