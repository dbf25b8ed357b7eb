/*
 * A receiver-bound callable selected by kind. Kind 0 dismisses the export-clamp prompt on a
 * NativeCaptureUiOwner. Any other kind casts the receiver to ReverbService and calls
 * ensureRetentionMaintenanceOnlyForegroundIfNeeded. invoke returns whatever the chosen call
 * returns.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.ReverbService
import kotlin.jvm.internal.FunctionReferenceImpl

class ExportClampCancelAction(
    arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Byte
) : () -> Any?, FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags) {
    override fun invoke(): Any? {
        return when (kind.toInt()) {
            0 -> {
                val owner = receiver as NativeCaptureUiOwner
                owner.dismissExportClamp()
            }

            else -> {
                val service = receiver as ReverbService
                service.ensureRetentionMaintenanceOnlyForegroundIfNeeded()
            }
        }
    }
}
