/*
 * Resolves a hydrated draft against the owner's routes. It also rebuilds the owner's audio options
 * from the resolved snapshot.
 */
package app.garravan.reverb

internal class ResolveHydratedDraft(
    private val owner: NativeSettingsOwner
) : (SettingsUiDraft) -> SettingsUiDraft {
    override fun invoke(candidate: SettingsUiDraft): SettingsUiDraft {
        // The first rate in the current options is the fallback, so an empty rate list throws
        // here.
        val resolved = resolveNativeSettingsRestoredDraft(
            candidate,
            owner.routes,
            fallbackRate = owner.audioOptions.rates.first()
        )
        owner.audioOptions = nativeSettingsAudioOptions(resolved.snapshot, owner.routes)
        return resolved
    }
}
