/*
 * The foreground media-playback service behind RecordingPlayback. Its start intent carries the
 * playback_request token of RecordingPlayback's pending start; the service claims that start,
 * opens the recording in a MediaPlayer and publishes RecordingPlaybackState as it prepares, plays,
 * pauses, seeks and completes. Each new start begins an ownership generation, and every transport
 * intent (play, pause, seek) moves the transport revision, so scrub keys made before it no longer
 * count. A seek that arrives while preparing waits in ownership.seeks. Finishing releases the
 * player, leaves the foreground and stops the service.
 */
package app.garravan.reverb

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import garravan.ui.common.PlaybackPositionAnchor
import java.io.File
import java.io.IOException

class RecordingPlaybackService : Service() {
    val main = Handler(Looper.getMainLooper())
    val ownership = RecordingPlaybackOwnership { ++RecordingPlayback.nextOwner }
    var recording: RecordingEntity? = null
    /** The player's data source, set once a recording has been handed to the player. */
    var source: Uri? = null
    var player: MediaPlayer? = null
    var prepared = false
    var destroyed = false
    /** The scrub key whose gesture last paused this transport. */
    var scrubAdmission: RecordingScrubKey? = null
    /** Where playback starts, or resumes after preparing; the player's position once prepared. */
    private var startPosition = 0

    val playing: Boolean get() = prepared && player?.isPlaying == true
    val position: Int get() = player?.takeIf { prepared }?.currentPosition ?: startPosition
    val duration: Int
        get() = player?.takeIf { prepared }?.duration?.coerceAtLeast(0) ?: (recording?.durationMillis?.toInt() ?: 0)

    /** Republishes the position while playing, about ten times a second. */
    val progress: Runnable = object : Runnable {
        override fun run() {
            main.removeCallbacks(this)
            if (destroyed || !playing) return
            publish(false)
            main.postDelayed(this, 100L)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val request = RecordingPlayback.claim(this, intent?.getLongExtra("playback_request", 0L) ?: 0L)
        // startForegroundService requires the foreground even for a request that was replaced.
        enterForeground(request?.first ?: recording)
        try {
            when {
                request == null -> if (recording == null) finishPlayback(false)
                // Play without a position on the recording this service holds resumes it.
                request.second == null && ownsRecording(request.first) && player != null -> resume()
                else -> start(request.first, request.second, true)
            }
        } catch (error: Exception) {
            fail(error)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        destroyed = true
        main.removeCallbacks(progress)
        releasePlayer()
        if (RecordingPlayback.service === this) RecordingPlayback.service = null
        super.onDestroy()
    }

    fun ownsRecording(entity: RecordingEntity): Boolean =
        !destroyed && recording?.let { samePlaybackRecording(it, entity) } == true

    /**
     * Opens entity in a new player at positionMillis and plays it once prepared. fresh starts a
     * new ownership generation; a reopen of the same recording (after a rename) keeps it.
     */
    fun start(entity: RecordingEntity, positionMillis: Int?, fresh: Boolean) {
        releasePlayer()
        recording = entity
        if (fresh || !ownership.active) {
            ownership.generation = ownership.nextGeneration.invoke()
            ownership.active = true
            ownership.seeks.pending = false
            ownership.seeks.queuedPosition = null
        }
        ownership.wantsPlayback = true
        ownership.transportIntentRevision++
        startPosition = (positionMillis ?: 0).coerceAtLeast(0)
        val uri = if (entity.storageType == RecordingStorageType.FILE) Uri.fromFile(File(entity.id)) else Uri.parse(entity.id)
        val created = MediaPlayer()
        player = created
        source = uri
        created.setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
        )
        created.setOnPreparedListener { if (player === it) prepared(it) }
        created.setOnCompletionListener { if (player === it) finishPlayback(true) }
        // seekTo is asynchronous: the player reaches its new position only here, also while paused.
        created.setOnSeekCompleteListener { if (player === it) publish(false) }
        created.setOnErrorListener { failed, what, extra ->
            if (player === failed) fail(IOException("Playback failed ($what, $extra)"))
            true
        }
        created.setDataSource(this, uri)
        created.prepareAsync()
        publish(false)
    }

    private fun prepared(prepared: MediaPlayer) {
        this.prepared = true
        val seeks = ownership.seeks
        if (seeks.pending) {
            (seeks.queuedPosition as? Int)?.let { startPosition = it }
            ownership.wantsPlayback = seeks.resume
            seeks.pending = false
            seeks.queuedPosition = null
        }
        if (startPosition > 0) prepared.seekTo(startPosition.coerceAtMost(duration))
        if (ownership.wantsPlayback) prepared.start()
        publish(false)
        main.post(progress)
    }

    private fun resume() {
        ownership.wantsPlayback = true
        ownership.seeks.resume = true
        ownership.transportIntentRevision++
        val current = player
        if (prepared && current != null && !current.isPlaying) current.start()
        publish(false)
        main.post(progress)
    }

    /** Moves to positionMillis of entity when this service holds it, then plays or stays paused. */
    fun seekMatching(entity: RecordingEntity, positionMillis: Int, resume: Boolean) {
        if (!ownsRecording(entity)) return
        ownership.transportIntentRevision++
        ownership.wantsPlayback = resume
        val current = player
        if (!prepared || current == null) {
            ownership.seeks.queuedPosition = positionMillis
            ownership.seeks.pending = true
            ownership.seeks.resume = resume
            startPosition = positionMillis
            publish(false)
            return
        }
        current.seekTo(positionMillis.coerceIn(0, duration))
        if (resume && !current.isPlaying) current.start() else if (!resume && current.isPlaying) current.pause()
        publish(false)
        main.post(progress)
    }

    /** Pauses the player; intent marks a user pause, which moves the transport revision. */
    fun pauseTransport(intent: Boolean) {
        player?.takeIf { prepared && it.isPlaying }?.pause()
        main.removeCallbacks(progress)
        publish(intent)
    }

    fun pauseCurrent() {
        ownership.wantsPlayback = false
        ownership.seeks.resume = false
        pauseTransport(true)
    }

    /** Publishes the transport state; intent first moves the transport revision. */
    fun publish(intent: Boolean) {
        if (intent) ownership.transportIntentRevision++
        val held = recording
        val now = position
        val length = duration
        RecordingPlayback.publish(
            this,
            RecordingPlaybackState(
                held, prepared, playing, now, length, ownership.generation, ownership.wantsPlayback,
                ownership.transportIntentRevision,
                held?.let { PlaybackPositionAnchor(now, SystemClock.elapsedRealtime(), playing, length, ownership.generation, this) },
            ),
        )
    }

    /**
     * Ends playback. A completed recording stays published, paused at its start, so it can be
     * played or scrubbed again; otherwise the published state is cleared.
     */
    fun finishPlayback(completed: Boolean) {
        val finished = recording
        val length = duration
        releasePlayer()
        recording = null
        ownership.active = false
        ownership.wantsPlayback = false
        RecordingPlayback.publish(
            this,
            if (completed && finished != null) {
                RecordingPlaybackState(finished, durationMillis = length, generation = ownership.generation)
            } else {
                RecordingPlaybackState(generation = ownership.generation)
            },
        )
        if (RecordingPlayback.service === this) RecordingPlayback.service = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    fun fail(error: Throwable) {
        reportPlaybackFailure(this, error)
        finishPlayback(false)
    }

    private fun releasePlayer() {
        main.removeCallbacks(progress)
        val current = player ?: return
        player = null
        source = null
        prepared = false
        startPosition = 0
        runCatching { current.release() }
    }

    private fun enterForeground(held: RecordingEntity?) {
        ReverbNotificationChannels.ensure(this, ReverbNotificationChannel.SAVE_RESULTS)
        val notification = NotificationCompat.Builder(this, DurableSaveNotificationsKt.DURABLE_SAVE_CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_recording)
            .setContentTitle(held?.displayName ?: getString(R.string.app_name))
            .setOngoing(true)
            .setSilent(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private companion object {
        const val NOTIFICATION_ID = 49
    }
}

/** Two catalog rows name the same recording for playback when their id and storage match. */
fun samePlaybackRecording(first: RecordingEntity, second: RecordingEntity): Boolean =
    first.id == second.id && first.storageType == second.storageType

/** Shows a playback failure as in-app error feedback. */
internal fun reportPlaybackFailure(context: Context, error: Throwable) {
    AppFeedbackCenter.post(
        actionableErrorMessage(context, context.getString(R.string.recording_open_failed), error),
        FeedbackTone.ERROR,
    )
}
