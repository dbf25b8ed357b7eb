/*
 * Applies a one-value selection picked by classId: id 0 stores the selected buffer slot on the
 * capture owner and publishes, and any other id forwards an Int level to the compression view.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.SettingsOutputCompressionView

class NativeCaptureUiOwnerSelectionCallback(
    private val classId: Byte,
    private val target: AutoCloseable
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            0.toByte() -> {
                val owner = target as NativeCaptureUiOwner
                owner.selectedBuffer = value as ReverbService.BufferSlot
                owner.publish()
            }
            else -> {
                // If onLevelChange is null, the level is dropped without any effect.
                val level = value as Int
                (target as SettingsOutputCompressionView).onLevelChange?.invoke(level)
            }
        }
    }
}
