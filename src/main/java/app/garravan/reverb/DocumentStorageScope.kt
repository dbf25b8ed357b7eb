package app.garravan.reverb

/**
 * Storage scope made of an authority, a tree id and an optional document id.
 */
internal data class DocumentStorageScope(val authority: String, val treeId: String, val documentId: String?)
