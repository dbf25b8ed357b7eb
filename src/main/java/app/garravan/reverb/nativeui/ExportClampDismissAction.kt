/*
 * Bound to a NativeCaptureUiOwner, it forwards straight to dismissExportClamp and adds no state
 * handling or publish call of its own.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ExportClampDismissAction(
    receiver: NativeCaptureUiOwner
) : () -> Any?, FunctionReferenceImpl(0, receiver, NativeCaptureUiOwner::class.java, "dismissExportClamp", "dismissExportClamp()V", 0) {
    override fun invoke() {
        val owner = receiver as NativeCaptureUiOwner
        owner.dismissExportClamp()
    }

}
