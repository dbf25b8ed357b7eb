/*
 * Drives RecordingPlayback and RecordingPlaybackService together under Robolectric's shadow
 * MediaPlayer. Each test calls RecordingPlayback.play, takes the start intent it queued, builds
 * the service from that intent and runs onStartCommand, then advances the main looper so the
 * shadow player prepares; assertions read the shared RecordingPlayback.state. shadowedRecording
 * registers 5 s of media info under both the file's uri and its path, so whichever data source the
 * service sets is known to the shadow player. Later tests use a 50 ms prepare delay to queue a
 * seek, a pause or a second play before preparation ends.
 */
package app.garravan.reverb

import android.net.Uri
import android.os.Looper
import java.io.File
import java.time.Duration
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
        // Robolectric's MediaPlayer plays what it is told a source holds: 5 s, prepared at once.
        val recording = shadowedRecording("take.wav", prepareMillis = 0L)

        // play returns true after queuing a start of the service instead of playing itself; the
        // queued intent is checked next.
        assertTrue(RecordingPlayback.play(app, recording, null))
        val intent = shadowOf(app).nextStartedService
        assertEquals(RecordingPlaybackService::class.java.name, intent.component!!.className)
        // The service is created from the exact intent play queued and started with flags 0 and
        // start id 1.
        val service = Robolectric.buildService(RecordingPlaybackService::class.java, intent).create().startCommand(0, 1).get()
        // Running the main looper lets the zero-delay preparation finish and playback start before
        // the state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val playing = RecordingPlayback.state.value
        assertTrue(playing.matches(recording))
        assertTrue(playing.prepared && playing.playing)
        // The 5,000 ms duration comes from the media info registered for the file.
        assertEquals(5_000, playing.durationMillis)
        assertTrue(service.ownsRecording(recording))

        // pause must clear both the playing flag and the wish to play, so nothing restarts
        // playback later.
        RecordingPlayback.pause(recording)
        assertFalse(RecordingPlayback.state.value.playing)
        assertFalse(RecordingPlayback.state.value.wantsPlayback)
    }

    @Test
    fun pauseWhilePreparingWinsOverAnEarlierSeekWithResume() {
        val app = RuntimeEnvironment.getApplication()
        val recording = shadowedRecording("paused.wav")
        assertTrue(RecordingPlayback.play(app, recording, null))
        val service = Robolectric.buildService(RecordingPlaybackService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()

        // Both arrive before the player has prepared: the later pause is what the user wants.
        service.seekMatching(recording, 2_000, true)
        // The pause arrives after the seek that asked to resume; both are queued while the player
        // is still preparing.
        RecordingPlayback.pause(recording)
        // Advancing the looper clock by the 50 ms prepare delay is what lets preparation complete;
        // afterwards the player is prepared yet not playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARE_MILLIS))

        assertTrue(RecordingPlayback.state.value.prepared)
        assertFalse(RecordingPlayback.state.value.playing)
    }

    @Test
    fun aNewRecordingIgnoresTheSeekQueuedForThePreviousOne() {
        val app = RuntimeEnvironment.getApplication()
        val first = shadowedRecording("first.wav")
        val second = shadowedRecording("second.wav")
        assertTrue(RecordingPlayback.play(app, first, null))
        val controller = Robolectric.buildService(RecordingPlaybackService::class.java, shadowOf(app).nextStartedService)
        val service = controller.create().startCommand(0, 1).get()
        // A seek to 2,000 ms is queued for the first recording while it is still unprepared.
        service.seekMatching(first, 2_000, false)

        // The second recording is started before the first one finished preparing.
        assertTrue(RecordingPlayback.play(app, second, null))
        // The same controller delivers the second intent as start id 2, so the one service
        // instance handles both recordings.
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARE_MILLIS))

        val state = RecordingPlayback.state.value
        assertTrue(state.matches(second))
        assertTrue(state.playing)
        // A position below 2,000 ms shows the seek queued for the first recording was not applied
        // to the second.
        assertTrue(state.positionMillis < 2_000)
    }

    /** A 5 s recording that Robolectric's MediaPlayer prepares prepareMillis after it is asked. */
    private fun shadowedRecording(name: String, prepareMillis: Long = PREPARE_MILLIS): RecordingEntity {
        val app = RuntimeEnvironment.getApplication()
        // The file must exist so the uri and path registered below name a real file; its 44 bytes
        // are the size given to the entity.
        val file = File(app.filesDir, name).apply { writeBytes(ByteArray(44)) }
        // Media info of 5,000 ms duration, with preparation completing prepareMillis after it
        // starts.
        val info = ShadowMediaPlayer.MediaInfo(5_000, prepareMillis.toInt())
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(file)), info)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), info)
        // The 5,000 ms duration and 44-byte size match the media info and the file just written.
        return RecordingEntity(
            file.path, name, "audio/wav", 0L, 5_000L, 44L, "WAV", RecordingStorageType.FILE,
            file.parent!!, "file:$name",
        )
    }

    private companion object {
        /**
         * Long enough for the tests to queue calls between play and preparation, short enough to
         * idle past in one step.
         */
        const val PREPARE_MILLIS = 50L
    }
}
