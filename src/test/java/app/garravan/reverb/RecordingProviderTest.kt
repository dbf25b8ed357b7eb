/*
 * Checks the two content providers that serve recordings. The first installs
 * VerifiedRecordingFileProvider from the manifest's provider info, builds a uri tied to a saved
 * file's path identity, and checks that query and open return the file until it is rewritten with
 * a later modification time. The second sets up RecordingProvider and checks that a uri it does
 * not recognise gives an empty cursor and cannot be opened for reading or for writing.
 */
package app.garravan.reverb

import android.content.ComponentName
import android.content.pm.PackageManager
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** A shared recording's URI serves its bytes, name and size, and only while unchanged. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingProviderTest {
    @Test
    fun verifiedUriServesTheRecordingsBytesAndColumns() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's entry, with its paths meta-data and read grants, as the system installs it.
        val info = app.packageManager.getProviderInfo(
            ComponentName(app, VerifiedRecordingFileProvider::class.java), PackageManager.GET_META_DATA,
        )
        // Creating the provider with the manifest's info, meta-data included, gives it the path
        // configuration the manifest declares.
        Robolectric.buildContentProvider(VerifiedRecordingFileProvider::class.java).create(info)
        val bytes = byteArrayOf(1, 2, 3, 4, 5)
        val file = File(getSavedRecordingsDirectory(app), "take.wav").apply { writeBytes(bytes) }
        // The uri is bound to the identity resolved from the file as it is now.
        val uri = buildVerifiedFileProviderUri(app, file, resolvePathIdentity(file, PathIdentityKind.FILE)!!)

        app.contentResolver.query(uri, null, null, null, null)!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("take.wav", cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(5L, cursor.getLong(cursor.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        assertArrayEquals(bytes, app.contentResolver.openInputStream(uri)!!.use { it.readBytes() })

        // Rewritten after sharing: the URI no longer opens.
        file.writeBytes(byteArrayOf(9, 9))
        // Besides shrinking from 5 to 2 bytes, the file's modification time moves 5 s later, so it
        // no longer matches the identity resolved when the uri was built.
        file.setLastModified(file.lastModified() + 5_000)
        assertThrows(FileNotFoundException::class.java) { app.contentResolver.openInputStream(uri) }
    }

    @Test
    fun recordingProviderIsReadOnlyAndRefusesUnknownUris() {
        val provider = Robolectric.setupContentProvider(RecordingProvider::class.java, "app.garravan.reverb.recording-provider")
        // The uri has the provider's authority but a path it does not recognise.
        val unknown = android.net.Uri.parse("content://app.garravan.reverb.recording-provider/v1/0/x/y/z/w/1")
        // An unknown uri yields an empty cursor rather than null.
        assertEquals(0, provider.query(unknown, null, null, null, null).count)
        assertThrows(FileNotFoundException::class.java) { provider.openFile(unknown, "r") }
        // Write mode is refused in the same way as read mode, with FileNotFoundException.
        assertThrows(FileNotFoundException::class.java) { provider.openFile(unknown, "w") }
    }
}
