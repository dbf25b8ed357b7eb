/*
 * Accepts the export-clamp prompt: it hides the dialog, takes and clears the pending range and
 * snapshot, and starts the owned export with them.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ExportClampProceedAction(
    receiver: NativeCaptureUiOwner
) : () -> Any?, FunctionReferenceImpl(0, receiver, NativeCaptureUiOwner::class.java, "proceedExportClamp", "proceedExportClamp()V", 0) {
    override fun invoke() {
        val owner = receiver as NativeCaptureUiOwner
        owner.showExportClampDialog = false
        val range = owner.pendingExportRange
        // With no pending range nothing is exported, but the dialog is still hidden and the state
        // is still published.
        if (range != null) {
            val snapshot = owner.pendingExportSnapshot
            owner.pendingExportRange = null
            owner.pendingExportSnapshot = null
            owner.startOwnedExport(owner.service, range, snapshot)
        }
        owner.publish()
    }

}
