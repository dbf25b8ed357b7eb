/*
 * A no-argument callable bound to a receiver, whose kind byte picks the target. Kind 0 treats the
 * receiver as a NativeCaptureUiOwner and dismisses its error. Any other kind treats it as a
 * NativeSettingsOwner and reports a child-interaction change.
 */
package app.garravan.reverb.nativeui

import app.garravan.reverb.NativeCaptureUiOwner
import app.garravan.reverb.NativeSettingsOwner
import kotlin.jvm.internal.FunctionReferenceImpl

class ChildInteractionAction(
    arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    private val kind: Byte
) : () -> Any?, FunctionReferenceImpl(arity, receiver, ownerClass, name, signature, flags) {
    override fun invoke() {
        when (kind.toInt()) {
            0 -> {
                val owner = receiver as NativeCaptureUiOwner
                owner.dismissError()
            }

            else -> {
                val owner = receiver as NativeSettingsOwner
                owner.childInteractionChanged()
            }
        }
    }
}
