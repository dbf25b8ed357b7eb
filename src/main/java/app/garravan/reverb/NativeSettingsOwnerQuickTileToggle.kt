/*
 * Turning it on restores the pending quick tile draft and passes on the start flag, turning it off
 * closes the editor, and the owner is notified in both cases.
 */
package app.garravan.reverb

private class NativeSettingsOwnerQuickTileToggle(
    private val owner: NativeSettingsOwner,
) : (Boolean, Boolean) -> Unit {
    override fun invoke(enabled: Boolean, shouldStartService: Boolean) {
        owner.quickTileEditorState.apply { if (enabled) restorePendingDraft(shouldStartService) else closeEditor() }; owner.notifyChanged()
    }
}
