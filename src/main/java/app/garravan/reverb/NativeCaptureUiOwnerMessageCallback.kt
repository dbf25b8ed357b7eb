/*
 * Handles a one-argument message picked by classId: it sets an error on the capture owner,
 * switches a range exporter to the detail waveform pass, returns an accessibility source node for
 * a View, or commits a notification duration.
 */
package app.garravan.reverb

import android.view.View
import app.garravan.reverb.nativeui.NativeActionSheetAccessibility
import app.garravan.reverb.nativeui.SettingsNotificationSaveView

class NativeCaptureUiOwnerMessageCallback(
    private val classId: Byte,
    private val target: AutoCloseable
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0.toByte() -> {
                val owner = target as NativeCaptureUiOwner
                owner.errorMessage = value as String
                owner.publish()
            }
            1.toByte() -> {
                val owner = target as NativeRangeExportOwner
                // Only a DETAIL value changes state, and the built-count reset to 0 goes with the
                // pass switch; null or any other pass is ignored.
                if ((value as RangeWaveformPass?) == RangeWaveformPass.DETAIL) {
                    owner.state.waveformPass = RangeWaveformPass.DETAIL
                    owner.state.detailWaveformBuiltCount = 0
                }
            }
            2.toByte() -> {
                return ((target as NativeActionSheetAccessibility).sourceNode(value as View, 0f))
            }
            else -> {
                // The seconds change is applied before the revision is read. A null revision
                // returns null with no commit, but the change stays applied.
                val seconds = value as Int
                (target as SettingsNotificationSaveView).onSecondsChange(seconds)
                return NotificationDurationCommit(
                    seconds,
                    (target.readEditRevision() as Long?) ?: return null
                )
            }
        }
        return Unit
    }
}
