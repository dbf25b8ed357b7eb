package app.garravan.reverb

import android.content.ClipData
import android.content.Intent
import java.io.File

fun NativeLibraryController.shareIntent(targets: List<RecordingEntity>): Intent {
    // Empty input is rejected, since the ClipData below is built from the first element.
    require(targets.isNotEmpty()) { "At least one recording is required" }
    // The copy keeps targets and uris in the same order and size.
    val targets = targets.toList()
    val uris = targets.map { recording ->
        val recordingId = recording.id
        val fileIdentity = recording.fileIdentity
        when (recording.storageType) {
            RecordingStorageType.FILE -> {
                // FILE recordings throw IllegalStateException if the identity on disk no longer
                // matches; the id is used as the file path.
                check(recordingFileIdentityMatches(recording)) { "Recording changed on disk: $recordingId" }
                buildVerifiedFileProviderUri(context, File(recordingId), fileIdentity)
            }
            RecordingStorageType.MEDIA_STORE,
            RecordingStorageType.SAF_TREE -> {
                // A blank identity leaves nothing to verify against, so sharing stops until a
                // refresh fills it in.
                check(!fileIdentity.isBlank()) {
                    "Recording identity is unavailable; refresh the Library before sharing"
                }
                buildVerifiedProviderUri(
                    context,
                    VerifiedProviderRequest(
                        sourceId = recordingId,
                        storageType = recording.storageType,
                        expectedIdentity = fileIdentity,
                        mimeType = recording.mimeType.ifBlank { "audio/*" },
                        displayName = recording.displayName,
                        sizeBytes = recording.sizeBytes
                    )
                )
            }
        }
    }
    val mimeTypes = targets.map { recording ->
        recording.mimeType.ifBlank { "audio/*" }
    }.distinct()
    val mimeType = if (mimeTypes.size == 1) {
        mimeTypes.single()
    } else {
        "audio/*"
    }
    val action = if (uris.size == 1) {
        Intent.ACTION_SEND
    } else {
        Intent.ACTION_SEND_MULTIPLE
    }
    val intent = Intent(action).apply {
        type = mimeType
        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (uris.size == 1) {
            putExtra(Intent.EXTRA_STREAM, uris.single())
        } else {
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris))
        }
    }
    // ClipData mirrors EXTRA_STREAM so the read grant covers every URI, and it is labelled with
    // the first recording's display name.
    val clipData = ClipData.newUri(
        context.contentResolver,
        targets.first().displayName,
        uris.first()
    )
    uris.drop(1).forEach { uri ->
        clipData.addItem(ClipData.Item(uri))
    }
    intent.clipData = clipData
    return intent
}
