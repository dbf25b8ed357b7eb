/*
 * Serves recordings read-only through FileProvider, refusing deletes and any mode but "r".
 * getType, openFile and query all open the file through openVerifiedReadDescriptor, which compares
 * the descriptor's identity with the one carried by the URI and throws FileNotFoundException on a
 * mismatch. getType and query close their descriptor themselves and answer null or an empty cursor
 * on failure, while openFile hands the open descriptor to the caller.
 */
package app.garravan.reverb

import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import androidx.core.content.FileProvider
import app.garravan.reverb.VerifiedRecordingFileProviderKt.VERIFIED_FILE_PROVIDER_DEFAULT_COLUMNS
import java.io.FileNotFoundException

class VerifiedRecordingFileProvider : FileProvider() {
    override fun delete(
        uri: Uri,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        throw UnsupportedOperationException("Recording provider is read-only")
    }

    override fun getType(uri: Uri): String? {
        val identity = verifiedFileProviderIdentity(uri) ?: return null
        val descriptor = try {
            openVerifiedReadDescriptor(uri)
        } catch (e: Exception) {
            return null
        }
        return descriptor.use {
            val descriptorIdentity =
                resolveFileDescriptorIdentity(it.fileDescriptor)
            // An exception from FileProvider's own type lookup yields null, and the type is
            // returned only if the descriptor identity still matches.
            val resolved = runCatching { super.getType(uri) }.getOrNull()
            resolved?.takeIf {
                fileDescriptorIdentityMatches(identity, descriptorIdentity)
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        if (mode != "r") {
            throw FileNotFoundException("Recording provider is read-only")
        }
        return openVerifiedReadDescriptor(uri)
    }

    private fun openVerifiedReadDescriptor(uri: Uri): ParcelFileDescriptor {
        val identity = verifiedFileProviderIdentity(uri)
            ?: throw FileNotFoundException("Recording identity is missing")
        // The file is opened through FileProvider first and the opened descriptor is checked
        // afterwards, so the check applies to the file that is handed out.
        val descriptor = super.openFile(uri, "r")
            ?: throw FileNotFoundException("Unable to open recording")
        val descriptorIdentity =
            resolveFileDescriptorIdentity(descriptor.fileDescriptor)
        if (fileDescriptorIdentityMatches(identity, descriptorIdentity)) return descriptor

        // The descriptor is closed before throwing, and a close failure is attached as suppressed
        // rather than replacing the main error.
        val failure = FileNotFoundException("Recording changed before it was opened")
        runCatching { descriptor.close() }
            .onFailure { if (it != failure) failure.addSuppressed(it) }
        throw failure
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        // Only DISPLAY_NAME and SIZE are served, so other requested columns are dropped, and a
        // null projection uses the default column list.
        val columns =
            projection?.filter { it == OpenableColumns.DISPLAY_NAME || it == OpenableColumns.SIZE }
                ?: VERIFIED_FILE_PROVIDER_DEFAULT_COLUMNS
        val cursor = MatrixCursor(columns.toTypedArray(), 1)
        val identity = verifiedFileProviderIdentity(uri)
            ?: return cursor
        val descriptor = try {
            openVerifiedReadDescriptor(uri)
        } catch (e: Exception) {
            return cursor
        }
        descriptor.use {
            // The name falls back to "recording" when the URI has no last segment or a blank one,
            // and a negative statSize is reported as null.
            val name = uri.lastPathSegment?.takeIf(String::isNotBlank) ?: "recording"
            val size = it.statSize.takeIf { value -> value >= 0L }
            // No row is reported once the file behind the descriptor has changed.
            if (!fileDescriptorIdentityMatches(
                    identity,
                    resolveFileDescriptorIdentity(it.fileDescriptor)
                )
            ) return cursor
            cursor.addRow(columns.map { column ->
                when (column) {
                    OpenableColumns.DISPLAY_NAME -> name
                    OpenableColumns.SIZE -> size
                    else -> null
                }
            })
        }
        return cursor
    }
}
