package app.garravan.reverb

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import android.service.quicksettings.Tile
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowEnvironment

/** A tap on the looping tile starts capture on that buffer through ReverbService. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingTileServiceTest {
    @After
    fun stopFeeding() = ShadowAudioRecord.clearSource()

    @Test
    fun tileClickStartsCaptureOnItsBufferThroughTheService() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    Thread.sleep(10)
                    return sizeInBytes
                }
            }
        }
        val tile = Robolectric.buildService(LoopingRecordingTileService::class.java).create().get()
        // Listening reads the persisted state: both buffers are enabled by default, none records.
        tile.onStartListening()
        RecordingQuickTileStateCache.persistedReadExecutor.submit(Runnable {}).get()
        shadowOf(Looper.getMainLooper()).idle()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)

        tile.onClick()
        val command = shadowOf(app).nextStartedService
        assertEquals(ReverbService.ACTION_CAPTURE, command.action)
        assertEquals(1, command.getIntExtra(ReverbService.EXTRA_BUFFER_SLOT, -1))

        val service = Robolectric.buildService(ReverbService::class.java, command).create().startCommand(0, 1).get()
        awaitMain { service.audioRecord != null && service.activeBufferSlot == ReverbService.BufferSlot.LOOPING }
        // The service publishes its state to the tiles, so the tile now shows recording.
        awaitMain {
            tile.onStartListening()
            tile.qsTile.state == Tile.STATE_ACTIVE
        }
        // A second tap stops it.
        tile.onClick()
        assertEquals(ReverbService.ACTION_STOP, shadowOf(app).nextStartedService.action)
        service.onDestroy()
    }

    /** A tap on a configured quick-save tile saves the last seconds of its buffer, announced as saved. */
    @Test
    fun quickSaveTileClickSavesTheLastSecondsOfItsBuffer() {
        val app = RuntimeEnvironment.getApplication()
        // The host's part, as in ReverbServiceTest: external storage, and all files access for the saves.
        ShadowEnvironment.addExternalDir("emulated/0")
        shadowOf(app.getSystemService(android.app.AppOpsManager::class.java)).setMode(
            android.app.AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, android.app.AppOpsManager.MODE_ALLOWED,
        )
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        ShadowAudioRecord.setSourceProvider { record ->
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean): Int {
                    // Real time, as a microphone gives it.
                    Thread.sleep(sizeInBytes * 1000L / (record.sampleRate * record.channelCount * 2))
                    return sizeInBytes
                }
            }
        }
        val capture = android.content.Intent(app, ReverbService::class.java).setAction(ReverbService.ACTION_CAPTURE)
            .putExtra(ReverbService.EXTRA_BUFFER_SLOT, 1)
        val service = Robolectric.buildService(ReverbService::class.java, capture).create().startCommand(0, 1).get()
        awaitMain { service.audioRecord != null }
        Thread.sleep(2_500)
        // Settings › Quick tiles stored one tile: the last 2 s of the looping buffer, in slot 0.
        val option = QuickSaveTileOption(0, "0123456789abcdef0123456789abcdef", ReverbService.BufferSlot.LOOPING, 2, QuickSaveUnit.SECONDS)
        QuickSaveTileOptions.persist(app, emptyList(), arrayListOf(option))
        val tile = Robolectric.buildService(LoopingQuickSaveTileService::class.java).create().get()
        tile.onStartListening()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        shadowOf(app).clearStartedServices()

        tile.onClick()
        val command = shadowOf(app).nextStartedService
        assertEquals(ReverbService.ACTION_QUICK_SAVE, command.action)
        service.onStartCommand(command, 0, 2)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        awaitMain { notifications.activeNotifications.any { it.id == 43 } }

        val saved = notifications.activeNotifications.single { it.id == 43 }
        val title = saved.notification.extras.getString(android.app.Notification.EXTRA_TITLE).orEmpty()
        assertTrue(title, title.endsWith(".wav"))
        val entity = kotlinx.coroutines.runBlocking { RecordingRepository.listKnown(app) }.single()
        assertEquals(2_000.0, entity.durationMillis.toDouble(), 150.0)
        service.requestCaptureBuffer(ReverbService.BufferSlot.LOOPING, null)
        awaitMain { service.audioRecord == null }
        service.onDestroy()
    }

    /** Two quick-save tiles added to the panel one after the other: Settings › Quick tiles still counts the first as added. */
    @Test
    fun addingASecondQuickSaveTileKeepsTheFirstAdded() {
        val app = RuntimeEnvironment.getApplication()
        QuickSaveTileOptions.persist(app, emptyList(), arrayListOf(
            QuickSaveTileOption(0, "0123456789abcdef0123456789abcdef", ReverbService.BufferSlot.LOOPING, 2, QuickSaveUnit.SECONDS),
            QuickSaveTileOption(1, "fedcba9876543210fedcba9876543210", ReverbService.BufferSlot.ONE_SHOT, 5, QuickSaveUnit.SECONDS),
        ))
        // The system tells each tile service when the user adds its tile.
        Robolectric.buildService(LoopingQuickSaveTileService::class.java).create().get().onTileAdded()
        awaitMain { QuickSaveTileOptions.addedStates.value[0]?.state == QuickSaveTileAddedState.ADDED }
        Robolectric.buildService(OneShotQuickSaveTileService::class.java).create().get().onTileAdded()
        awaitMain { QuickSaveTileOptions.addedStates.value[1]?.state == QuickSaveTileAddedState.ADDED }
        assertEquals(QuickSaveTileAddedState.ADDED, QuickSaveTileOptions.addedStates.value[0]?.state)
    }

    @After
    fun closeCatalog() = PcmStreamNormalizer().resetAfterCorruption()
}
