package app.garravan.reverb

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.net.Uri
import app.garravan.reverb.nativeui.MoveRecordingsFeedback

internal class MoveExistingRecordingsTask(
    private val owner: NativeSettingsOwner,
    private val appContext: Context,
    private val moveTargetTreeUri: Uri,
    private val appResources: Resources
) {
    suspend fun run() {
        val persist = owner::persistSettings
        // The move runs as a committed settings change; when it reports failure the method returns
        // early and move availability is left untouched.
        if (!runCommittedSettingsMove(
                persist,
                { onProgress ->
                    // Keep access to the chosen tree before the finished recordings are moved into it.
                    appContext.persistRevocablePersistedReadWritePermission(moveTargetTreeUri)
                    // A URI that is no tree throws here instead of moving files to an unknown place.
                    RecordingRepository.moveAllToDirectory(appContext, moveTargetTreeUri, onProgress)
                },
                MoveRecordingsFeedback(appResources)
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

/** Keeps the read and write grant on uri across restarts; throws SecurityException when it was revoked. */
internal fun Context.persistRevocablePersistedReadWritePermission(uri: Uri) =
    contentResolver.takePersistableUriPermission(
        uri,
        Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
    )
