/*
 * Runs one of three no-argument actions picked by classId: it opens the library, handles back on
 * an incident view and returns true, or opens the quick-settings tile editor. Every branch except
 * id 1 returns Unit.
 */
package app.garravan.reverb

import app.garravan.reverb.nativeui.ReverbIncidentBackView
import app.garravan.reverb.nativeui.SettingsQuickTilesView
import garravan.ui.runtime.ValueState

class NativeCaptureUiOwnerQuickTilesCallback(
    private val classId: Byte,
    private val target: Any
) : () -> Any {
    override fun invoke(): Any {
        when (classId) {
            // The result of onOpenLibrary is discarded, and this branch falls through to return
            // Unit.
            0.toByte() ->
                (target as NativeCaptureUiOwner).callbacks.onOpenLibrary()
            1.toByte() -> {
                (target as ReverbIncidentBackView).onBack()
                return true
            }
            else -> {
                val owner = (target as SettingsQuickTilesView).owner
                val editorState = owner.editorState
                if (owner.interactive && owner.actionRevision() != null) {
                    // The edit revision is read as a nullable Long, and a null value blocks the
                    // editor from opening.
                    val readRevision = owner.readEditRevision() as Long?
                    // Opens the editor only while the read revision still matches the current edit.
                    if (
                        readRevision != null &&
                            readRevision == owner.inputs.editRevision &&
                            owner.failure == null &&
                            !editorState.editorOpen
                    ) {
                        // This cast is unchecked, so slot2 must hold a ValueState that accepts the
                        // editor target; notifyChanged then lets observers see the open editor.
                        @Suppress("UNCHECKED_CAST")
                        (editorState.slot2 as ValueState<Any?>).setValue(QuickSettingsTileEditorTarget())
                        owner.notifyChanged()
                    }
                }
            }
        }
        return Unit
    }
}
