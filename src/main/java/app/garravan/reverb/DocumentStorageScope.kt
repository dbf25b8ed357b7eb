package app.garravan.reverb

/**
 * Storage scope made of an authority, a tree id and an optional document id.
 */
internal data class DocumentStorageScope(val authority: String, val treeId: String, val documentId: String?)

/** The scope of a SAF tree URI (no document id) or of a document below a tree; null for anything else. */
internal fun parseDocumentStorageScope(text: String): DocumentStorageScope? {
    val uri = android.net.Uri.parse(text)
    val segments = uri.pathSegments
    if (uri.scheme != "content" || segments.firstOrNull() != "tree") return null
    return when {
        segments.size == 2 -> DocumentStorageScope(uri.authority ?: return null, segments[1], null)
        segments.size == 4 && segments[2] == "document" ->
            DocumentStorageScope(uri.authority ?: return null, segments[1], segments[3])
        else -> null
    }
}
