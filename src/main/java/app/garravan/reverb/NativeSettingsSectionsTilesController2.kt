/*
 * A zero-argument function reference dispatching on classId. Case 0 returns the owner's tile
 * action revision, 1 the main screen's save-feedback visibility, and any other value closes a
 * PersistentAudioChunkStore.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

class NativeSettingsSectionsTilesController2(
    arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String, flags: Int, private val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    override fun invoke(): Any? = when (classId.toInt()) { 0 -> (receiver as NativeSettingsOwner).tileActionRevision(); 1 -> (receiver as NativeMainScreenView).saveFeedbackVisible(); else -> { (receiver as PersistentAudioChunkStore).close(); Unit } }
}
