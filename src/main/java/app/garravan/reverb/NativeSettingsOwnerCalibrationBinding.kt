/*
 * A bound function reference that casts its bound receiver to a settings owner and tells it that
 * its state changed.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

private class NativeSettingsOwnerCalibrationBinding(
    numberOfArguments: Int,
    boundReceiver: Any?,
    ownerClass: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(numberOfArguments, boundReceiver, ownerClass, name, signature, flags), () -> Any? {
    override fun invoke() = (receiver as NativeSettingsOwner).notifyChanged()
}
