/*
 * The read-only provider behind the verified recording URIs that buildVerifiedProviderUri makes
 * (authority "<package>.recording-provider", path v1/<storage>/<source>/<identity>/<mime>/<name>/
 * <size>). Each request decodes the path and checks that the MediaStore or SAF source still has
 * the identity the URI was made for before it serves the name and size, the type or a read
 * descriptor, so another app never reads a recording that changed after it was shared. FILE
 * recordings go through VerifiedRecordingFileProvider instead; buildVerifiedFileProviderUri makes
 * their URIs, carrying the expected identity as a query parameter.
 */
package app.garravan.reverb

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import app.garravan.reverb.VerifiedRecordingFileProviderKt.VERIFIED_FILE_PROVIDER_DEFAULT_COLUMNS
import java.io.File
import java.io.FileNotFoundException

class RecordingProvider : ContentProvider() {
    override fun onCreate(): Boolean = true

    /** The decoded request, only while its source still has the expected identity. */
    private fun verifiedRequest(uri: Uri): VerifiedProviderRequest? {
        val request = decodeVerifiedProviderPathSegments(uri.pathSegments) ?: return null
        val current = runCatching {
            resolveProviderRecordingIdentity(
                context = requireNotNull(context),
                storageType = request.storageType,
                sourceUri = Uri.parse(request.sourceId),
                recordedIdentity = request.expectedIdentity
            )
        }.getOrNull()
        return request.takeIf {
            providerRecordingIdentityMatches(expectedIdentity = it.expectedIdentity, actualIdentity = current)
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // Only name and size are served; a changed recording gets an empty cursor.
        val columns = projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
            ?: VERIFIED_FILE_PROVIDER_DEFAULT_COLUMNS
        val cursor = MatrixCursor(columns.toTypedArray(), 1)
        val request = verifiedRequest(uri) ?: return cursor
        cursor.addRow(columns.map { if (it == OpenableColumns.DISPLAY_NAME) request.displayName else request.sizeBytes })
        return cursor
    }

    override fun getType(uri: Uri): String? = verifiedRequest(uri)?.let { it.mimeType ?: "audio/*" }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (mode != "r") throw FileNotFoundException("Recording provider is read-only")
        val request = verifiedRequest(uri) ?: throw FileNotFoundException("Recording changed before it was opened")
        return requireNotNull(context).contentResolver.openFileDescriptor(Uri.parse(request.sourceId), "r")
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        throw UnsupportedOperationException("Recording provider is read-only")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Recording provider is read-only")

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException("Recording provider is read-only")
}

private const val FILE_PROVIDER_IDENTITY = "identity"

/** A VerifiedRecordingFileProvider URI for a FILE recording, carrying its expected identity. */
fun buildVerifiedFileProviderUri(context: Context, file: File, fileIdentity: String): Uri {
    require(fileIdentity.isNotBlank()) { "Recording identity is unavailable" }
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        .buildUpon().appendQueryParameter(FILE_PROVIDER_IDENTITY, fileIdentity).build()
}

/** The identity a VerifiedRecordingFileProvider URI was made for, or null when it has none. */
internal fun verifiedFileProviderIdentity(uri: Uri): String? =
    uri.getQueryParameter(FILE_PROVIDER_IDENTITY)?.takeIf(String::isNotBlank)

/** True while the FILE recording's path still has the identity the catalog recorded for it. */
internal fun recordingFileIdentityMatches(entity: RecordingEntity): Boolean =
    fileIdentityMatches(entity.fileIdentity, resolvePathIdentity(File(entity.id), PathIdentityKind.FILE))
