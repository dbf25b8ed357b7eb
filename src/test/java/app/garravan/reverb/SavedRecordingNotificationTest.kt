package app.garravan.reverb

import android.app.NotificationManager
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A tap on the "recording saved" notification opens that recording in the Library. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class SavedRecordingNotificationTest {
    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()

    @Test
    fun savedNotificationTapOpensTheRecordingInTheLibrary() {
        val app = RuntimeEnvironment.getApplication()
        val activity = launchHome()
        val root = activity.window.decorView
        // A finished save, registered as the save pipeline does and announced by its receiver.
        val directory = getSavedRecordingsDirectory(app)
        val file = File(directory, "lecture.wav").apply { writeBytes(ByteArray(4_044) { it.toByte() }) }
        val target = RecordingOutputTarget(
            id = file.absolutePath,
            storageType = RecordingStorageType.FILE,
            directoryId = directory.absolutePath,
            displayName = file.name,
            mimeType = ExportFormat.WAV.outputMimeType,
            file = file,
            identity = resolvePathIdentity(file, PathIdentityKind.FILE).orEmpty(),
        )
        val entity = runBlocking { RecordingRepository.registerWithCopyOwner(buildRecordingEntity(app, target, 1_000L, "WAV", file.length()), app) }
        NotifyFileReceiver(app).fileReady(entity)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).activeNotifications.single { it.id == 43 }
        assertEquals("lecture.wav", posted.notification.extras.getString(android.app.Notification.EXTRA_TITLE))

        // The tap: the system hands the notification's intent to the running single-top MainActivity.
        val tapped = shadowOf(posted.notification.contentIntent).savedIntent
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, tapped)
        settle(2_000)

        // The Library shows the recording, expanded into its player.
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, "lecture.wav"))
        assertNotNull("on screen: ${labels(root)}", findLabelled(root, activity.getString(R.string.player_play)))
    }
}
