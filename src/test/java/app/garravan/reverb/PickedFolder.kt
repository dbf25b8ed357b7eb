/*
 * Backs a DocumentsContract tree with a real directory, so code that goes through the content
 * resolver's document calls works on plain files in tests. install stores the directory in the
 * companion, registers the provider under its authority and returns a tree uri whose root document
 * id is "picked". Every later callback maps a document id back to a file through file() and a file
 * back to an id through id(). query lists the children of a document or describes one document,
 * call creates or deletes a document, and openFile opens an existing file in the mode asked.
 */
package app.garravan.reverb

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

/**
 * A folder the user picked, served as a document tree the way the system's documents providers
 * answer a resolver: queries, the create and delete calls, and opened files.
 */
class PickedFolder : ContentProvider() {
    /**
     * The folder lives in the companion, not in the instance, so every provider instance reads the
     * one set by install; install must run before any resolver call, and a second install replaces
     * the folder for all of them.
     */
    companion object {
        private const val AUTHORITY = "reverb.test.picked"
        lateinit var folder: File

        /** Serves folder as a picked tree and returns the tree's uri. */
        fun install(folder: File): Uri {
            this.folder = folder.apply { mkdirs() }
            // Creating the provider with this ProviderInfo registers it under AUTHORITY, so
            // resolver calls for uris with that authority reach this class.
            Robolectric.buildContentProvider(PickedFolder::class.java).create(ProviderInfo().apply { authority = AUTHORITY; exported = true })
            // The tree's document id is "picked", which file() maps to the folder itself.
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "picked")
        }
    }

    /**
     * "picked" is the root; any other id drops the "picked/" prefix and resolves below the folder,
     * so "picked/take.wav" becomes folder/take.wav.
     */
    private fun file(uri: Uri) = DocumentsContract.getDocumentId(uri).let { if (it == "picked") folder else File(folder, it.removePrefix("picked/")) }

    /**
     * Inverse of file(): only the bare file name follows the prefix, so ids round-trip for direct
     * children of the folder only.
     */
    private fun id(file: File) = if (file == folder) "picked" else "picked/${file.name}"

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        // A children uri lists the folder's entries sorted by path, giving a stable row order; any
        // other uri yields one row, or a null cursor when its file does not exist.
        val files = if (uri.lastPathSegment == "children") file(uri).listFiles().orEmpty().sorted() else listOf(file(uri).takeIf { it.exists() } ?: return null)
        // With no projection asked, only the id, name and size columns are returned.
        val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE)
        return MatrixCursor(columns).apply {
            for (f in files) addRow(columns.map { column ->
                when (column) {
                    Document.COLUMN_DOCUMENT_ID -> id(f)
                    Document.COLUMN_DISPLAY_NAME -> f.name
                    // The size is the byte length on disk, so a reader sees what was actually
                    // written; columns not handled here come back null.
                    Document.COLUMN_SIZE -> f.length()
                    else -> null
                }
            })
        }
    }

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // The parent or target document uri arrives in the extras under "uri"; the !! makes a call
        // without it throw.
        @Suppress("DEPRECATION") val uri = extras!!.getParcelable<Uri>("uri")!!
        return Bundle().apply {
            when (method) {
                "android:createDocument" -> {
                    // The new file is a direct child of the parent's file, named by the requested
                    // display name; check fails the call when a file of that name already exists
                    // instead of picking another name.
                    val created = File(file(uri), extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                    check(created.createNewFile())
                    // The reply carries the new document's uri, built under the same tree so later
                    // calls resolve back through file().
                    putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(uri, id(created)))
                }
                "android:deleteDocument" -> check(file(uri).delete())
                else -> throw UnsupportedOperationException(method)
            }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri)
        // A missing file is reported as FileNotFoundException, so an open on a deleted document
        // fails rather than creating it.
        if (!file.exists()) throw FileNotFoundException(uri.toString())
        // The mode string, such as "r" or "w", is turned into the matching open flags.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * The plain CRUD entry points do nothing: documents are reached only through query, call and
     * openFile.
     */
    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}
