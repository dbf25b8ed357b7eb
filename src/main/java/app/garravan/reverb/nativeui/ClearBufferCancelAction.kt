/*
 * A receiver-bound callable whose kind byte selects the work. Kind 0 dismisses the pending
 * clear-buffer prompt on a NativeCaptureUiOwner. Any other kind reads a NativeSettingsOwner's
 * draft and returns its edit revision or null.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.NativeSettingsOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ClearBufferCancelAction(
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
                owner.dismissClearBuffer()
            }

            else -> {
                val owner = receiver as NativeSettingsOwner
                val draft = owner.draft.state
                val leftRevision = draft.editRevision
                // Both conditions must hold for the revision to be returned; for example, quick
                // save turned off gives null even when the activation input is ready.
                if (!owner.featureInputReady(draft.activation) || !owner.snapshot.quickSaveEnabled) {
                    null
                } else {
                    leftRevision
                }
            }
        }
    }
}
