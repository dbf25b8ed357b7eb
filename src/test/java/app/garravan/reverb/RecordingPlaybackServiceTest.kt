package app.garravan.reverb

import android.net.Uri
import android.os.Looper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** RecordingPlayback.play starts the playback service, which plays the request. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class RecordingPlaybackServiceTest {
    @Test
    fun playbackServicePlaysTheRequestedRecording() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.filesDir, "take.wav").apply { writeBytes(ByteArray(44)) }
        // Robolectric's MediaPlayer plays what it is told a source holds: 5 s, prepared at once.
        val info = ShadowMediaPlayer.MediaInfo(5_000, 0)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), info)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), info)
        val recording = RecordingEntity(
            file.path, "take.wav", "audio/wav", 0L, 5_000L, 44L, "WAV", RecordingStorageType.FILE,
            file.parent!!, "file:take",
        )

        assertTrue(RecordingPlayback.play(app, recording, null))
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingPlaybackService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(RecordingPlaybackService::class.java, intent).create().startCommand(0, 1).get()
        shadowOf(Looper.getMainLooper()).idle()

        val playing = RecordingPlayback.state.value
        assertTrue(playing.matches(recording))
        assertTrue(playing.prepared && playing.playing)
        assertEquals(5_000, playing.durationMillis)
        assertTrue(service.ownsRecording(recording))

        RecordingPlayback.pause(recording)
        assertFalse(RecordingPlayback.state.value.playing)
        assertFalse(RecordingPlayback.state.value.wantsPlayback)
    }
}
