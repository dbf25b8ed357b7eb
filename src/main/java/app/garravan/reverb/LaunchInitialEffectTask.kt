/*
 * Builds share intents for recordings. (The initial-list effect lives in LaunchInitialEffect.kt.)
 * Sharing runs on the IO dispatcher, turns each recording into a verified URI by storage type, and
 * packs them all into one send intent.
 */
package app.garravan.reverb

import android.content.ClipData
import android.content.Intent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Builds a send intent that grants read access to verified content URIs of [toShare]. */
internal suspend fun NativeLibraryController.buildShareIntent(toShare: List<RecordingEntity>): Intent =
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
                            entity.storageType,
                            entity.id,
                            entity.fileIdentity,
                            entity.mimeType.ifBlank { "audio/*" },
                            entity.displayName,
                            entity.sizeBytes,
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
