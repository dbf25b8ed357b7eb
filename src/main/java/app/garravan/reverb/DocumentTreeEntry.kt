/*
 * One document-tree listing entry: URI, optional name and MIME type, size with known flag,
 * modification time, file flag.
 */
package app.garravan.reverb

import android.net.Uri

internal data class DocumentTreeEntry(
    val uri: Uri,
    val name: String?,
    val mimeType: String?,
    val sizeBytes: Long,
    val sizeKnown: Boolean,
    val modifiedMillis: Long,
    val isFile: Boolean
)
