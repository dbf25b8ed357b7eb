/*
 * Canonical form of a stored document tree URI, so two spellings of one SAF folder compare equal.
 */
package app.garravan.reverb

import android.net.Uri
import android.provider.DocumentsContract

/** The tree URI rebuilt from its authority and tree document id, or null when text is no tree URI. */
fun canonicalDocumentTreeId(text: String): String? = runCatching {
    val uri = Uri.parse(text)
    DocumentsContract.buildTreeDocumentUri(uri.authority, DocumentsContract.getTreeDocumentId(uri)).toString()
}.getOrNull()
