/*
 * Starts moving existing recordings to the displayed export folder. It is gated by the same
 * canMove and commit-blocked test that the storage section displays.
 */
package app.garravan.reverb

import android.net.Uri
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

class MoveExistingRecordings(
    private val sections: NativeSettingsSections,
    private val state: Ref.ObjectRef<Any>,
) : () -> Unit {
    override fun invoke() {
        val owner = sections.owner
        if (owner.acceptsInput(state.element) && owner.canMove && !owner.settingsCommitBlocked) {
            // The folder comes from the displayed draft snapshot; when there is no folder, null is
            // passed on as the target.
            val exportDirectoryUri = owner.draft.state.displayed.snapshot.exportDirectoryUri
            val uri = if (exportDirectoryUri != null) Uri.parse(exportDirectoryUri) else null
            val applicationContext = owner.context.applicationContext
            val resources = applicationContext.resources
            // UNDISPATCHED runs the move on the calling thread up to its first suspension.
            owner.scope.launch(start = CoroutineStart.UNDISPATCHED) {
                owner.moveExistingRecordings(applicationContext, uri, resources)
            }
        }
    }
}
