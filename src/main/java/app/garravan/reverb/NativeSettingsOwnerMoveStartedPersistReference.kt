/*
 * A bound suspend function reference that casts its receiver to a settings owner and returns what
 * its persistSettings call returns.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

private class NativeSettingsOwnerMoveStartedPersistReference(
    numberOfArguments: Int,
    boundReceiver: Any?,
    ownerClass: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(numberOfArguments, boundReceiver, ownerClass, name, signature, flags), suspend () -> Any? {
    override suspend fun invoke(): Any? = (receiver as NativeSettingsOwner).persistSettings()
}
