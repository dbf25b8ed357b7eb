/*
 * Edits the snapshot's retention mode when the owner accepts the activation and the picked mode
 * differs from the current one.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class RetentionModeChanged(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : (RetentionMode) -> Unit {
    override fun invoke(mode: RetentionMode) {
        val owner = sections.owner
        if (owner.acceptsInput(state.element)) {
            val snapshot = owner.snapshot
            // Picking the current mode gives a null change, so no edit is made and the snapshot is
            // left as it was.
            val change = if (snapshot.retentionMode == mode) null else SettingsRetentionModeChange(mode)
            if (change != null) {
                owner.editSnapshot(snapshot.copy(retentionMode = change.mode))
            }
        }
    }
}
