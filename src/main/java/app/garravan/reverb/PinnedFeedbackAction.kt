/*
 * Posts feedback text only while the editor is still pinning the identical expected object,
 * clearing that pin first.
 */
package app.garravan.reverb

internal class PinnedFeedbackAction(
    private val owner: NativeQuickSettingsTilesOwner,
    private val expected: Any?,
) : (String) -> Unit {
    override fun invoke(text: String) {
        if (owner.editorState.pinning === expected) {
            owner.editorState.pinning = null
            AppFeedbackCenter.post(text)
            owner.notifyChanged()
        }
    }
}
