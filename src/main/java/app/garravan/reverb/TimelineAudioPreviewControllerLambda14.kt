/*
 * Two jobs for the preview controller, chosen by classId. Id 0 starts an AudioTrack once startup
 * bytes are queued. Id 1 builds a preview source over a millisecond range of the already prepared
 * recording. The start job checks the token just before play. The source job requires the prepared
 * reader to belong to the same recording, so the reader-preparing job must have run for that
 * entity first.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioTrack
import android.os.Build
import java.io.IOException

class TimelineAudioPreviewControllerLambda14 : () -> Any? {
    val classId: Byte
    val firstValue: Int
    val secondValue: Int
    val resource: Any?
    val controller: TimelineAudioPreviewController
    val token: Long
    val subject: Any?

    constructor(
        queuedBytes: Int,
        bytesPerFrame: Int,
        track: AudioTrack,
        controller: TimelineAudioPreviewController,
        token: Long,
        auth: RecordingScrubAuthority?
    ) {
        classId = 0
        firstValue = queuedBytes
        secondValue = bytesPerFrame
        resource = track
        this.controller = controller
        this.token = token
        subject = auth
    }

    constructor(
        controller: TimelineAudioPreviewController,
        context: Context,
        entity: RecordingEntity,
        startMs: Int,
        endMs: Int,
        token: Long
    ) {
        classId = 1
        this.controller = controller
        resource = context
        subject = entity
        firstValue = startMs
        secondValue = endMs
        this.token = token
    }

    override fun invoke(): Any? {
        // classId 0 starts the primed track; any other id opens the preview source.
        return if (classId.toInt() == 0) startTrack() else openPreviewSource()
    }

    private fun openPreviewSource(): Any? {
        val context = resource as Context
        val entity = subject as RecordingEntity
        val controller = controller
        val existing = controller.preparedRecording
        // Throws IllegalStateException when no recording is prepared or a different one is.
        check(existing != null && samePlaybackRecording(existing, entity))
        val reader = checkNotNull(controller.preparedReader)
        // Frame rounding depends on the configured output format, the display name, and whether
        // the reader exposes a flac value.
        val rounding = recordingTrimFrameRounding(
            RecorderPreferences.getConfiguredOutputFormat(context),
            entity.displayName,
            reader.flac != null
        )
        val layout = reader.layout
        // Converts startMs and endMs into a frame range using the reader's sample rate and frame
        // count.
        val frames = previewFrameRange(
            firstValue,
            secondValue,
            layout.sampleRate,
            layout.frameCount,
            rounding
        )
        // An empty or reversed range fails here with "No audio available for preview".
        check(frames.endExclusive - frames.first > 0L) { "No audio available for preview" }
        return TimelineAudioPreviewController.RecordingPcmStream(reader, frames, controller, token)
    }

    private fun startTrack(): Any? {
        val track = resource as AudioTrack
        val auth = subject as RecordingScrubAuthority?
        val api = Build.VERSION.SDK_INT
        // Integer division. For example, 4800 queued bytes at 4 bytes per frame gives 1200 frames.
        // Fewer bytes than one frame gives 0, which fails the require.
        val startupFrames = firstValue / secondValue
        require(startupFrames > 0)
        // Below API 31, the buffer is set to the queued frame count, at least 16. A non-positive
        // result, or a buffer larger than what is queued, aborts with IOException before play.
        if (api < Build.VERSION_CODES.S) {
            val actual = track.setBufferSizeInFrames(maxOf(16, startupFrames))
            if (actual <= 0) {
                throw IOException("Audio preview buffer configuration failed (native result $actual)")
            }
            if (actual > startupFrames) {
                throw IOException(
                    "Audio preview needs $actual startup frames but only " +
                        "$startupFrames are queued"
                )
            }
        }
        // Currency is checked after configuration, so a superseded token is caught just before
        // playback starts.
        TimelineAudioPreviewController.shuttleCheckShuttleCurrent(controller, token, auth)
        track.play()
        return Unit
    }

}
