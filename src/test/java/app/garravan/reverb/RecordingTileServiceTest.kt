package app.garravan.reverb

import android.Manifest
import android.os.Looper
import android.service.quicksettings.Tile
import java.nio.ByteBuffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord

/** Job 9: a tap on the looping tile starts capture on that buffer through ReverbService. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingTileServiceTest {
    @After
    fun stopFeeding() = ShadowAudioRecord.clearSource()

    private fun awaitMain(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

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
}
