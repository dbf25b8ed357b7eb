/*
 * Implements the one-argument callbacks of a settings owner, with the variant byte choosing
 * between setting the nullable move flag and resolving a restored draft.
 */
package app.garravan.reverb

import kotlin.collections.first

// One-argument callbacks of NativeSettingsOwner; variant selects which one this instance performs.
class NativeSettingsOwnerValueCallback(private val owner: NativeSettingsOwner, private val variant: Byte) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        when (variant.toInt()) {
            0 -> {
                owner.canMove = p1 as Boolean
                owner.notifyChanged()
                return Unit
            }
            else -> {
                // The first listed rate is the fallback, so the rate list must not be empty. Audio
                // options are then rebuilt from the resolved snapshot.
                val draft = resolveNativeSettingsRestoredDraft(p1 as SettingsUiDraft, owner.routes, fallbackRate = owner.audioOptions.rates.first().toInt())
                owner.audioOptions = nativeSettingsAudioOptions(draft.snapshot, owner.routes)
                return draft
            }
        }
    }
}
