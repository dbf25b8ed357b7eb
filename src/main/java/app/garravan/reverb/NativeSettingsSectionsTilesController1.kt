/*
 * A zero-argument function reference that casts its receiver to the type matching classId. A
 * receiver of another type throws ClassCastException.
 */
package app.garravan.reverb

import kotlin.jvm.internal.FunctionReferenceImpl

class NativeSettingsSectionsTilesController1(
    arity: Int, receiver: Any?, owner: Class<*>?, name: String, signature: String, flags: Int, private val classId: Byte,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), () -> Any? {
    /**
     * Case 0 yields null unless the owner's view has window focus. Case 1 refreshes and redraws
     * only while the screen is not closed.
     */
    override fun invoke(): Any? = when (classId.toInt()) { 0 -> (receiver as NativeSettingsOwner).let { owner -> owner.tileActionRevision()?.takeIf { owner.view.hasWindowFocus() } }; 1 -> { (receiver as NativeMainScreenView).apply { if (!closed) { homePointer.refresh(); invalidate() } }; Unit }; else -> { (receiver as PersistentAudioChunkStore).close(); Unit } }
}
