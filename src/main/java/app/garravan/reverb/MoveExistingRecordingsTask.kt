package app.garravan.reverb

import android.content.Context
import android.content.res.Resources
import android.net.Uri

internal class MoveExistingRecordingsTask(
    private val owner: NativeSettingsOwner,
    private val appContext: Context,
    private val moveTargetTreeUri: Uri,
    private val appResources: Resources
) {
    suspend fun run() {
        val controller = owner.controller
        val persist = owner::persistSettings
        // The move runs as a committed settings change; when it reports failure the method returns
        // early and move availability is left untouched.
        if (!runCommittedSettingsMove(
                persist,
                {
                    // Keep access to the chosen tree before the finished recordings are moved into it.
                    appContext.persistRevocablePersistedReadWritePermission(moveTargetTreeUri)
                    // A tree URI that does not parse as an export target throws here instead of
                    // moving files to an unknown place.
                    val target = requireNotNull(AudioExportTarget.parse(moveTargetTreeUri.toString()))
                    MediaStoreExporter(appContext).moveFinalRecordings(target, FilesystemCurrentOutputGuard(controller))
                }
            ) { progress ->
                appResources.getString(
                    R.string.moving_recordings_progress,
                    progress.doneFiles,
                    progress.totalFiles
                )
            }
        ) {
            return
        }
        // Reached only after a successful move, so availability is refreshed just once per
        // completed run.
        owner.refreshMoveAvailability(true)
    }
}
