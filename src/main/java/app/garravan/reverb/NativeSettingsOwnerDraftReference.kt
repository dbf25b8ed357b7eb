/*
 * A bound function reference that casts its bound receiver to a settings owner on each call and
 * passes every new draft presentation to its draftChanged method.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

private class NativeSettingsOwnerDraftReference(
    numberOfArguments: Int,
    boundReceiver: Any?,
    ownerClass: Class<*>?,
    name: String,
    signature: String,
    flags: Int,
) : FunctionReferenceImpl(numberOfArguments, boundReceiver, ownerClass, name, signature, flags), (SettingsDraftPresentation) -> Any? {
    override fun invoke(presentation: SettingsDraftPresentation) = (receiver as NativeSettingsOwner).draftChanged(presentation)
}
