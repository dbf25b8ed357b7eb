/*
 * When the owner accepts the activation, resets the export folder to none and drops any pending
 * picked tree URI.
 */
package app.garravan.reverb

import kotlin.jvm.internal.Ref

class ResetDirectoryPicker(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : () -> Unit {
    override fun invoke() {
        val owner = sections.owner
        if (owner.acceptsInput(state.element)) {
            val directoryPicker = owner.draft.directoryPicker
            directoryPicker.pendingTreeUri = null
            // retired becomes true only if a picker launch is still awaiting its result; otherwise
            // it is cleared.
            directoryPicker.retired = directoryPicker.awaitingResult
            owner.editSnapshot(owner.snapshot.copy(exportDirectoryUri = null))
        }
    }
}
