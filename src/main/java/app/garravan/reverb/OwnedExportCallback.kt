/*
 * Zero-argument callback that picks its target by classId: 0 calls canDisplaySaveFeedback on a
 * NativeCaptureUiOwner, and any other value calls openMenu on a ReverbIncidentCardView.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbIncidentCardView

private class OwnedExportCallback(
    private val classId: Byte,
    private val receiver: Any,
) : Function0<Any> {
    override fun invoke(): Any = when (classId) {
        0.toByte() -> (receiver as NativeCaptureUiOwner).canDisplaySaveFeedback()
        else -> (receiver as ReverbIncidentCardView).openMenu()
    }
}
