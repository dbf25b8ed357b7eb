/*
 * A zero-argument function reference that dispatches on classId. Case 0 notifies a
 * NativeSettingsOwner of changed child interaction, 1 returns a main screen's material buttons,
 * and other values close a PersistentAudioChunkStore.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

class NativeSettingsSectionsTilesBody1(
    arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String, flags: Int, private val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? = when (classId.toInt()) { 0 -> { (receiver as NativeSettingsOwner).childInteractionChanged(); Unit }; 1 -> (receiver as NativeMainScreenView).materialButtons(); else -> { (receiver as PersistentAudioChunkStore).close(); Unit } }
}
