/*
 * Where a save writes its output: the storage kind with the id that names the object there (a
 * file path or a content URI), the directory it was created in, its display name and, for files,
 * the File itself. identity is the stable object identity read when the object was created;
 * providerIdentity is the identity a provider reported once the output was verified. staging is
 * true while the output is still a hidden staging object.
 */
package app.garravan.reverb

import android.net.Uri
import java.io.File

data class RecordingOutputTarget(
    val id: String,
    val storageType: RecordingStorageType,
    val directoryId: String,
    val displayName: String,
    val mimeType: String,
    val file: File? = null,
    val uri: Uri? = null,
    val identity: String = "",
    val providerIdentity: String? = null,
    val staging: Boolean = false,
) {
    /** The identity of the object as created, before anything was published. */
    val stagingIdentity: String get() = identity

    /** The identity under which the published object is known: the provider's when it gave one. */
    val publishedIdentity: String get() = providerIdentity ?: identity
}
