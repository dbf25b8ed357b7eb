/*
 * Applies a new theme mode to the snapshot and previews it on the draft, skipping any pick that
 * equals the current mode.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class ThemeModeChanged(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : (AppThemeMode) -> Unit {
    override fun invoke(mode: AppThemeMode) {
        val owner = sections.owner
        if (owner.acceptsInput(state.element)) {
            val snapshot = owner.snapshot
            if (mode != snapshot.themeMode) {
                owner.editSnapshot(snapshot.copy(themeMode = mode))
                // The preview runs only after the snapshot edit.
                owner.draft.onThemePreview(mode)
            }
        }
    }
}
