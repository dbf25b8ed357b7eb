/*
 * Opens the export directory picker once per request, starting at the current export folder. If
 * opening throws, the request is rolled back and a can't-access message is shown.
 */
package app.garravan.reverb

import android.net.Uri
import kotlin.jvm.internal.Ref

class LaunchDirectoryPicker(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : () -> Unit {
    override fun invoke() {
        val owner = sections.owner
        val draft = owner.draft
        if (owner.acceptsInput(state.element)) {
            val directoryPicker = draft.directoryPicker
            // A launch needs an open panel, no launch still awaiting a result, and no pending tree
            // URI, so repeated taps cannot open a second picker.
            if (directoryPicker.panelActive && !directoryPicker.awaitingResult && directoryPicker.pendingTreeUri == null) {
                // The request is marked before launching, so a tap that arrives while the launch
                // runs is refused.
                directoryPicker.awaitingResult = true
                directoryPicker.retired = false
                try {
                    val exportDirectoryUri = owner.snapshot.exportDirectoryUri
                    owner.launchDirectory(if (exportDirectoryUri != null) Uri.parse(exportDirectoryUri) else null)
                } catch (e: RuntimeException) {
                    // The picker could not be opened; drop the pending request.
                    val picker = draft.directoryPicker
                    // The flags are reset only if the request is still marked as awaiting; a
                    // request that was already cleared is left alone.
                    if (picker.awaitingResult) {
                        picker.awaitingResult = false
                        picker.retired = false
                        picker.pendingTreeUri = null
                    }
                    owner.feedback(R.string.cant_access_folder)
                }
            }
        }
    }
}
