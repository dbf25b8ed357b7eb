/*
 * Keeps the controller's recording list in step with an initial list and builds share intents for
 * recordings. The initial effect runs in the controller scope, adopts the new list only when no
 * deletion is pending, and then reconciles selection and transient recordings between the old and
 * new id maps. Sharing runs on the IO dispatcher, turns each recording into a verified URI by
 * storage type, and packs them all into one send intent.
 */
package app.garravan.reverb

import android.content.ClipData
import android.content.Intent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Adopts [initialRecordings] as the library when nothing is pending deletion and they differ from the
 * current recordings, then reconciles the selection and transient state with the new catalogue.
 */
private fun NativeLibraryController.launchInitialEffect(initialRecordings: List<RecordingEntity>) {
    scope.launch {
        val snapshot = librarySnapshotWithoutWaveformTrust(initialRecordings)
        // Both sides go through the same snapshot function, so only differences it keeps cause an
        // update; any pending deletion skips the whole update.
        if (pendingDeletions.isEmpty() && snapshot != librarySnapshotWithoutWaveformTrust(recordings)) {
            val previous = recordings.associateBy { it.id }
            // An empty snapshot only replaces a library that is already empty.
            if (snapshot.isNotEmpty() || recordings.isEmpty()) {
                recordings = snapshot
            }
            // hasLoaded is reset even when an empty snapshot was not adopted.
            hasLoaded = false
            val current = recordings.associateBy { it.id }
            reconcileSelection(current)
            // previous is taken before the assignment and current after it, so reconciliation sees
            // the old and new ids.
            reconcileTransientRecordings(previous, current)
            if (input.active) {
                refresh(false)
            }
        }
    }
}

/** Builds a send intent that grants read access to verified content URIs of [toShare]. */
private suspend fun NativeLibraryController.buildShareIntent(toShare: List<RecordingEntity>): Intent =
    withContext(Dispatchers.IO) {
        // An empty list throws IllegalArgumentException from within the IO context.
        require(toShare.isNotEmpty()) { "At least one recording is required" }
        val items = toShare.toList()
        val uris = items.map { entity ->
            val id = entity.id
            val fileIdentity = entity.fileIdentity
            when (entity.storageType.ordinal) {
                // The first storage type is a plain file whose path is the recording id.
                0 -> {
                    // check throws IllegalStateException, so one changed file aborts the whole
                    // share.
                    check(recordingFileIdentityMatches(entity)) { "Recording changed on disk: $id" }
                    buildVerifiedFileProviderUri(context, File(id), fileIdentity)
                }
                1, 2 -> {
                    check(fileIdentity.isNotBlank()) {
                        "Recording identity is unavailable; refresh the Library before sharing"
                    }
                    buildVerifiedProviderUri(
                        context,
                        VerifiedProviderRequest(
                            entity.sizeBytes,
                            entity.storageType,
                            entity.id,
                            entity.fileIdentity,
                            entity.mimeType.ifBlank { "audio/*" },
                            entity.displayName,
                        ),
                    )
                }
                else -> throw NoWhenBranchMatchedException()
            }
        }
        val mimeType = items.map { it.mimeType.ifBlank { "audio/*" } }.distinct().singleOrNull() ?: "audio/*"
        val intent = Intent(if (uris.size == 1) Intent.ACTION_SEND else Intent.ACTION_SEND_MULTIPLE)
        intent.type = mimeType
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, uris.single())
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
        // The clip carries every URI, labelled by the first recording's name, so the read grant
        // covers each one.
        val clip = ClipData.newUri(context.contentResolver, items.first().displayName, uris.first())
        for (uri in uris.drop(1)) {
            clip.addItem(ClipData.Item(uri))
        }
        intent.clipData = clip
        intent
    }
