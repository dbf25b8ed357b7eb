/*
 * Runs a no-argument save action picked by classId: id 0 tells the owner's callbacks that a
 * recording was saved, and any other id tells the notification save view that its interaction
 * changed.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.SettingsNotificationSaveView

class NativeCaptureUiOwnerSaveCallback(
    private val classId: Byte,
    private val target: AutoCloseable
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0.toByte() ->
                (target as NativeCaptureUiOwner).callbacks.onRecordingSaved()
            else -> (target as SettingsNotificationSaveView).onInteractionChanged()
        }
    }
}
