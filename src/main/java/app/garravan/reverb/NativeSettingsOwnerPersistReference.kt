/*
 * A bound suspend reference to a settings owner's persistSettings method, which the done action
 * passes as its save step.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

internal class NativeSettingsOwnerPersistReference(
    numberOfArguments: Int,
    boundReceiver: Any?,
    ownerClass: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(numberOfArguments, boundReceiver, ownerClass, name, signature, flags), suspend () -> Any? {
    override suspend fun invoke(): Any? = (receiver as NativeSettingsOwner).persistSettings()
}
