/*
 * Turns timeline snapshots and recordings into interleaved 16-bit PCM for shuttle preview, and
 * streams recording ranges in bounded chunks. Each ShuttlePcmSource reads a requested window. The
 * timeline source borrows a child range from a snapshot lease, or asks the snapshot for a
 * unity-rate read. The recording source decodes either a FLAC stream or raw channel bytes and
 * resamples them around the requested window. RecordingPcmStream feeds a caller-supplied writer
 * and re-checks the controller token before every batch and write, so a superseded preview stops
 * between chunks.
 */
package app.garravan.reverb

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.garravan.reverb.PcmConversionAdmissionKt.withPcmConversionAdmission
import app.garravan.reverb.PreviewQuietCoordinatorKt.previewQuietCoordinator
import garravan.ui.common.DropdownGroupLambda0
import garravan.ui.common.SlotHolder3
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.IdentityHashMap
import kotlin.jvm.internal.Ref
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class TimelineAudioPreviewController(private val onError: (Throwable) -> Unit) {
    /** PCM of one preview, read in chunks; sampleRate and channelCount describe the 16-bit frames. */
    interface PreviewPcmStream : Closeable {
        val sampleRate: Int
        val channelCount: Int
        val startSeconds: Double
        val endSeconds: Double

        /** Hands the PCM to callback in chunks and returns the frames streamed. */
        fun read(callback: ChunkCallback): Long
    }

    /** Takes a chunk of a preview's PCM and returns how many bytes it accepted. */
    fun interface ChunkCallback : PersistentAudioChunkStore.Consumer

    /** Thrown inside a preview's work once a newer preview or a close has superseded its token. */
    class PreviewCancelled : CancellationException("Preview superseded")

    /** Bumped for every preview; a preview's token is the value it started with. */
    val generation = AtomicLong()

    @Volatile
    var closed = false

    fun checkCurrent(token: Long) {
        if (closed || generation.get() != token) throw PreviewCancelled()
    }

    /** Runs the previews one at a time, off the caller's thread. */
    val controlExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /** Releases finished tracks, so a slow release never holds up the next preview. */
    val releaseExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private val latestRun = AtomicReference<(() -> Unit)?>()
    val playbackRuns = PlaybackRuns()

    /** The generation whose run is open, queued or playing; 0 when none is. */
    class PlaybackRuns {
        val generation = AtomicLong()

        fun finish(token: Long) {
            generation.compareAndSet(token, 0L)
        }
    }

    /**
     * Makes run the only pending preview: a run still queued when a newer one arrives is dropped.
     * False once the controller is closed or its executor refuses. A superseded run ends quietly;
     * any other failure goes to onError.
     */
    fun enqueueLatest(run: () -> Unit): Boolean {
        if (closed) return false
        latestRun.set(run)
        return executeIfAccepted(controlExecutor, Runnable {
            val next = latestRun.getAndSet(null) ?: return@Runnable
            try {
                next()
            } catch (_: PreviewCancelled) {
            } catch (error: Throwable) {
                onError(error)
            }
        })
    }

    /** Supersedes the current preview: its token stops checking as current, so its work ends. */
    fun cancelCurrent() {
        latestRun.set(null)
        generation.incrementAndGet()
    }

    /**
     * Stops any preview or shuttle; the prepared reader is closed on the control thread once the
     * work queued there has ended, and both executors shut down after it.
     */
    fun close() {
        if (closed) return
        cancelCurrent()
        activeShuttleToken.set(0L)
        shuttleCommand = null
        closed = true
        if (!executeIfAccepted(controlExecutor, TimelineAudioPreviewControllerLambda25(this, 0.toByte()))) {
            closePreparedReader()
            controlExecutor.shutdown()
            releaseExecutor.shutdown()
        }
    }

    /** Track-release failures are reported like any other preview failure. */
    val onTrackReleaseFailure: (Throwable) -> Unit get() = onError
    private val mainHandler = Handler(Looper.getMainLooper())
    private val quietOwners = IdentityHashMap<AudioTrack, PreviewTrackQuietOwner>()

    /** The reader kept open for the recording last previewed, so replays and shuttles reuse it. */
    var preparedReader: RecordingPcm16Reader? = null
    var preparedRecording: RecordingEntity? = null
    var preparedReaderCleanup: Any? = null

    /** The shuttle run that may play; 0 when none. */
    val activeShuttleToken = AtomicLong()
    @Volatile
    private var shuttleCommand: ShuttleCommand? = null
    /** Per-stage shuttle timings, kept only while someone collects them (null otherwise). */
    internal var shuttleTimings: ArrayDeque<PreviewShuttleTiming>? = null
    var droppedShuttleTimings = 0

    fun isCurrent(token: Long): Boolean = !closed && generation.get() == token

    /** Runs action on the main thread if token is still current when it gets there. */
    fun postIfCurrent(token: Long, action: () -> Any?) {
        mainHandler.post { if (isCurrent(token)) action() }
    }

    fun quietOwner(track: AudioTrack): PreviewTrackQuietOwner = synchronized(quietOwners) {
        quietOwners.getOrPut(track) { PreviewTrackQuietOwner(previewQuietCoordinator) }
    }

    fun closePreparedReader() {
        val reader = preparedReader
        preparedReader = null
        preparedRecording = null
        preparedReaderCleanup = null
        if (reader != null) runCatching { reader.close() }.onFailure(onError)
    }

    /** Opens a reader for recording unless the one prepared already reads it. */
    private fun prepareReader(context: Context, recording: RecordingEntity): RecordingPcm16Reader {
        val existing = preparedRecording
        if (existing == null || !samePlaybackRecording(existing, recording) || preparedReader == null) {
            closePreparedReader()
            preparedReader = RecordingPcm16Reader.open(context, recording, RecordingReadCleanup.Propagate)
            preparedRecording = recording
        }
        return checkNotNull(preparedReader)
    }

    /** Plays a timeline snapshot between two of its positions. */
    fun runPreview(
        token: Long,
        onStarted: () -> Unit,
        onFinished: () -> Unit,
        onFailure: (Throwable) -> Unit,
        onSample: (PreviewPlaybackSample) -> Unit,
        snapshot: ReverbService.TimelineSnapshot,
        startSeconds: Double,
        endSeconds: Double,
    ) = stream(
        token, TimelineAudioPreviewControllerLambda26(this, snapshot, startSeconds, endSeconds, 0.toByte()), false,
        onFailure, onStarted, null, null, onSample, onFinished,
    )

    /** Plays a millisecond range of a recording, through the reader kept for it. */
    fun playRange(
        token: Long,
        onFailed: () -> Unit,
        onStarted: () -> Unit,
        isCurrent: () -> Boolean,
        onCommit: () -> Boolean,
        context: Context,
        recording: RecordingEntity,
        startMillis: Int,
        endMillis: Int,
    ) {
        val fail: (Throwable) -> Unit = { error -> onFailed(); onError(error) }
        try {
            checkCurrent(token)
            prepareReader(context, recording)
        } catch (error: PreviewCancelled) {
            throw error
        } catch (error: Exception) {
            playbackRuns.finish(token)
            postIfCurrent(token) { fail(error) }
            return
        }
        stream(
            token, TimelineAudioPreviewControllerLambda14(this, context, recording, startMillis, endMillis, token), true,
            fail, onStarted, isCurrent, onCommit,
        )
    }

    /**
     * Plays the PCM stream that open returns through a new AudioTrack, on the calling (control)
     * thread, until it ends or the token is superseded. onStarted runs on the main thread once
     * audio is queued and playing (after onCommit agrees, when given); onSample reports the
     * playhead after every chunk and onFinished the natural end. A failure goes to onFailure
     * while the token is current. The track is silenced and released on the release executor.
     */
    fun stream(
        token: Long,
        open: () -> Any?,
        recording: Boolean,
        onFailure: (Throwable) -> Unit,
        onStarted: () -> Unit,
        isCurrent: (() -> Boolean)?,
        onCommit: (() -> Boolean)?,
        onSample: ((PreviewPlaybackSample) -> Unit)? = null,
        onFinished: (() -> Unit)? = null,
    ) {
        var source: PreviewPcmStream? = null
        var track: AudioTrack? = null
        try {
            checkCurrent(token)
            if (isCurrent != null && !isCurrent()) throw PreviewCancelled()
            val pcm = open() as PreviewPcmStream
            source = pcm
            val frameBytes = pcm16FrameBytes(pcm.channelCount)
            // Half a second of buffer holds a whole first chunk before the track plays.
            val created = createTrack(pcm.sampleRate, pcm.channelCount, 0.5)
            track = created
            val owner = quietOwner(created)
            var writtenFrames = 0L
            var started = false
            pcm.read { bytes, offset, length ->
                checkCurrent(token)
                if (isCurrent != null && !isCurrent()) throw PreviewCancelled()
                val written = owner.write { created.write(bytes, offset, length - length % frameBytes, AudioTrack.WRITE_BLOCKING) }
                    ?: throw PreviewCancelled()
                if (written < 0) throw IOException("Audio preview write failed (native result $written)")
                writtenFrames += written / frameBytes
                if (!started && written > 0) {
                    started = true
                    TimelineAudioPreviewControllerLambda14(written, frameBytes, created, this, token, null).invoke()
                    postIfCurrent(token) {
                        if (onCommit == null || onCommit()) onStarted() else cancelCurrent()
                    }
                }
                if (onSample != null) {
                    val played = created.playbackHeadPosition.toLong() and 0xffffffffL
                    val sample = PreviewPlaybackSample(
                        pcm.startSeconds + played.toDouble() / pcm.sampleRate,
                        pcm.startSeconds + writtenFrames.toDouble() / pcm.sampleRate,
                        SystemClock.elapsedRealtime(), writtenFrames,
                    )
                    postIfCurrent(token) { onSample(sample) }
                }
                written
            }
            if (!started) throw IOException("No audio available for preview")
            // Waits while the queued tail plays out; stops at once when superseded.
            val drainDeadline = SystemClock.elapsedRealtime() +
                writtenFrames * 1_000L / pcm.sampleRate.coerceAtLeast(1) + 2_000L
            while ((created.playbackHeadPosition.toLong() and 0xffffffffL) < writtenFrames &&
                SystemClock.elapsedRealtime() < drainDeadline
            ) {
                checkCurrent(token)
                Thread.sleep(10)
            }
            checkCurrent(token)
            playbackRuns.finish(token)
            if (onFinished != null) postIfCurrent(token) { onFinished() }
        } catch (cancelled: PreviewCancelled) {
            playbackRuns.finish(token)
            throw cancelled
        } catch (error: Exception) {
            playbackRuns.finish(token)
            postIfCurrent(token) { onFailure(error) }
        } finally {
            track?.let(::releaseTrack)
            // A recording range borrows the prepared reader, which its stream leaves open.
            source?.let { runCatching { it.close() }.onFailure(onError) }
        }
    }

    /** A 16-bit streaming track for a preview; waits up to 2 s for one of the shared slots. */
    private fun createTrack(sampleRate: Int, channelCount: Int, bufferSeconds: Double): AudioTrack {
        require(sampleRate > 0 && channelCount in 1..2) { "Unsupported preview format" }
        if (!trackSlots.tryAcquire(2, TimeUnit.SECONDS)) throw IOException("No audio preview track is free")
        try {
            val mask = if (channelCount == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            val minimum = AudioTrack.getMinBufferSize(sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT)
            val bufferBytes = maxOf(minimum, (sampleRate * bufferSeconds).toInt() * pcm16FrameBytes(channelCount))
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(mask)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(bufferBytes)
                .build()
            if (track.state != AudioTrack.STATE_INITIALIZED) {
                runCatching { track.release() }
                throw IOException("Audio preview track could not be created")
            }
            return track
        } catch (error: Throwable) {
            trackSlots.release()
            throw error
        }
    }

    /** Silences and releases track once, off the control thread when the executor accepts. */
    private fun releaseTrack(track: AudioTrack) {
        val release = Runnable {
            DropdownGroupLambda0(this, track, 3.toByte()).invoke()
            synchronized(quietOwners) { quietOwners.remove(track) }
        }
        if (!executeIfAccepted(releaseExecutor, release)) release.run()
    }

    /** Throws PreviewCancelled once the shuttle run for token no longer may play. */
    fun checkShuttleCurrent(token: Long, authority: RecordingScrubAuthority?) {
        checkCurrent(token)
        if (authority != null && !authority.active) throw PreviewCancelled()
    }

    /** Hands a failed shuttle back to the main thread: onStopped runs and the error is reported. */
    fun postShuttleFailureRecovery(
        token: Long,
        authority: RecordingScrubAuthority?,
        onStopped: () -> Unit,
        error: Exception,
        cancelled: Boolean,
    ) {
        mainHandler.post {
            if (activeShuttleToken.get() == token || activeShuttleToken.get() == 0L) onStopped()
            if (!cancelled && error !is PreviewCancelled && (authority == null || authority.active)) onError(error)
        }
    }

    /**
     * Starts fine-seek shuttle audio for a recording at the target time: short grains read at
     * unity speed around a position that moves at the shuttle's velocity (normalized, where 1 is
     * real time; negative plays backwards). False when the controller is closed or refuses.
     */
    fun startShuttle(
        context: Context,
        recording: RecordingEntity,
        normalizedVelocity: Float,
        targetMillis: () -> Int,
        authority: RecordingScrubAuthority? = null,
    ): Boolean {
        if (closed) return false
        cancelCurrent()
        val token = generation.incrementAndGet()
        activeShuttleToken.set(token)
        shuttleCommand = ShuttleCommand(
            targetMillis() / 1_000.0, normalizedVelocity,
            ShuttlePlaybackAdmission(0.0, Double.POSITIVE_INFINITY, 0), SystemClock.elapsedRealtimeNanos(),
        )
        val appContext = context.applicationContext
        val sourceFactory: () -> ShuttlePcmSource = {
            val reader = prepareReader(appContext, recording)
            val rounding = recordingTrimFrameRounding(
                RecorderPreferences.getConfiguredOutputFormat(appContext), recording.displayName, reader.flac != null,
            )
            RecordingShuttlePcmSource(reader, false, rounding)
        }
        val fail: (Exception) -> Unit = onError
        val run = TimelineAudioPreviewControllerLambda10(this, token, authority, {}, {}, fail, sourceFactory, 2.toByte())
        return enqueueLatest { run.invoke() }
    }

    /**
     * Starts the shuttle over the recording already prepared here, at position and bounded to
     * startSeconds..endSeconds. onResume runs once the shuttle has stopped by itself; failures go
     * to onFailure. False when nothing is prepared or the controller is closed.
     */
    fun startShuttleInternal(
        position: Double,
        rate: Float,
        startSeconds: Double,
        endSeconds: Double,
        onResume: () -> Unit,
        onStarted: () -> Unit,
        onStopped: () -> Unit,
        onFailure: (Any?) -> Unit,
        authority: RecordingScrubAuthority?,
    ): Boolean {
        if (closed || preparedRecording == null) return false
        cancelCurrent()
        val token = generation.incrementAndGet()
        activeShuttleToken.set(token)
        shuttleCommand = ShuttleCommand(
            position, rate, ShuttlePlaybackAdmission(startSeconds, endSeconds, rate.compareTo(0f)),
            SystemClock.elapsedRealtimeNanos(),
        )
        val sourceFactory: () -> ShuttlePcmSource = {
            val reader = checkNotNull(preparedReader) { "No recording is prepared" }
            val rounding = if (reader.flac != null) RecordingFrameRounding.FLOOR else RecordingFrameRounding.NEAREST
            RecordingShuttlePcmSource(reader, false, rounding)
        }
        val stopped = { onStopped(); onResume() }
        val run = TimelineAudioPreviewControllerLambda10(this, token, authority, stopped, onStarted, onFailure, sourceFactory, 2.toByte())
        return enqueueLatest { run.invoke() }
    }

    /** A new shuttle velocity; the clock is the gesture's, in milliseconds. */
    fun updateShuttle(normalizedVelocity: Float, clockMillis: Long) {
        val command = shuttleCommand ?: return
        shuttleCommand = ShuttleCommand(
            Double.NaN, normalizedVelocity, command.admission, SystemClock.elapsedRealtimeNanos(),
        )
    }

    /** Moves the shuttle to position, at rate, kept between startSeconds and endSeconds. */
    fun updateShuttle(position: Double, rate: Float, startSeconds: Double, endSeconds: Double) {
        if (shuttleCommand == null) return
        shuttleCommand = ShuttleCommand(
            position, rate, ShuttlePlaybackAdmission(startSeconds, endSeconds, rate.compareTo(0f)),
            SystemClock.elapsedRealtimeNanos(),
        )
    }

    /** The range editor's form: its times are Floats (the projected position may be a Double). */
    fun updateShuttle(position: Number, rate: Float, startSeconds: Float, endSeconds: Float) =
        updateShuttle(position.toDouble(), rate, startSeconds.toDouble(), endSeconds.toDouble())

    fun updateShuttle(position: Double, velocityPxPerSecond: Float) {
        val admission = shuttleCommand?.admission ?: return
        updateShuttle(position, velocityPxPerSecond, admission.startSeconds, admission.endSeconds)
    }

    fun stopShuttle() {
        shuttleCommand = null
        val token = activeShuttleToken.getAndSet(0L)
        if (token != 0L && generation.get() == token) cancelCurrent()
    }

    /**
     * The shuttle's play loop, on the control thread: each pass takes the latest command, moves
     * the position (to the commanded one, or on by rate × grain), reads a 40 ms grain there
     * (reversed when moving backwards), fades its edges and queues it. A rate near 0 queues
     * silence, which also paces the loop.
     */
    internal fun shuttle(
        token: Long,
        source: ShuttlePcmSource,
        onStarted: () -> Unit,
        onStopped: () -> Unit,
        fail: (Exception) -> Unit,
        authority: RecordingScrubAuthority?,
    ) {
        var track: AudioTrack? = null
        val handle = SlotHolder3()
        try {
            val sampleRate = source.nativeSampleRate ?: 48_000
            val channels = source.channelCount
            val frameBytes = pcm16FrameBytes(channels)
            // A short buffer keeps the shuttle close to the gesture.
            val created = createTrack(sampleRate, channels, 0.1)
            track = created
            val owner = quietOwner(created)
            handle.mMetadataRepo = created
            handle.mSpanFactory = owner
            if (authority != null && !authority.attach(handle)) throw PreviewCancelled()
            val grainSeconds = 0.04
            val grainFrames = (sampleRate * grainSeconds).toInt().coerceAtLeast(1)
            val fadeFrames = (grainFrames / 8).coerceAtLeast(1)
            var position = shuttleCommand?.positionSeconds ?: throw PreviewCancelled()
            var started = false
            var applied: ShuttleCommand? = null
            while (true) {
                checkShuttleCurrent(token, authority)
                if (activeShuttleToken.get() != token) throw PreviewCancelled()
                val command = shuttleCommand ?: throw PreviewCancelled()
                val rate = command.rate.toDouble().coerceIn(-4.0, 4.0)
                position = if (command.positionSeconds.isNaN() || command === applied) position + rate * grainSeconds else command.positionSeconds
                val lower = maxOf(0.0, command.startSeconds)
                val upper = minOf(source.durationSeconds, command.endSeconds)
                position = position.coerceIn(lower, maxOf(lower, upper))
                val reverse = rate < 0
                val (from, to) = if (reverse) maxOf(lower, position - grainSeconds) to position
                else position to minOf(upper, position + grainSeconds)
                val pcm = if (kotlin.math.abs(rate) < 0.01 || to <= from) null else
                    source.readPcm16(from, to, sampleRate, lower, upper) { isCurrent(token) }
                val grain = if (pcm == null) ByteArray(grainFrames * frameBytes) else {
                    val frames = pcm.size / frameBytes
                    val samples = ShuttlePcm16Converter(pcm, frames, channels, reverse)
                    ByteArray(frames * frameBytes).also { out ->
                        for (frame in 0 until frames) {
                            val edge = minOf(frame, frames - 1 - frame)
                            val gain = if (edge >= fadeFrames) 1f else edge.toFloat() / fadeFrames
                            for (channel in 0 until channels) {
                                PcmNormalizer.encodeSample(
                                    out, frame * frameBytes + channel * 2,
                                    samples.sample(frame, channel) / 32768f * gain, PcmSampleFormat.PCM_16,
                                )
                            }
                        }
                    }
                }
                if (command.positionSeconds.isNaN().not()) {
                    applied = command
                }
                val written = owner.write { created.write(grain, 0, grain.size, AudioTrack.WRITE_BLOCKING) }
                    ?: throw PreviewCancelled()
                if (written < 0) throw IOException("Shuttle preview write failed (native result $written)")
                if (!started) {
                    started = true
                    checkShuttleCurrent(token, authority)
                    if (!owner.play { created.play() }) throw PreviewCancelled()
                    postIfCurrent(token) { onStarted() }
                }
            }
        } catch (cancelled: PreviewCancelled) {
            if (activeShuttleToken.get() == token) mainHandler.post(onStopped)
        } catch (error: Exception) {
            // A read stopped because the run was superseded is no failure; others go to fail.
            val superseded = !isCurrent(token) || activeShuttleToken.get() != token
            postShuttleFailureRecovery(token, authority, onStopped, error, true)
            if (!superseded) postIfCurrent(token) { fail(error) }
        } finally {
            authority?.detach(handle)
            track?.let(::releaseTrack)
            runCatching { source.close() }
            activeShuttleToken.compareAndSet(token, 0L)
        }
    }

    class ShuttleCommand(
        val positionSeconds: Double, val rate: Float, val admission: ShuttlePlaybackAdmission,
        val observedNanos: Long,
    ) {
        /**
         * Start and end come from the admission rather than being stored, so a command always
         * reports the bounds it was admitted with.
         */
        val startSeconds: Double get() = admission.startSeconds
        val endSeconds: Double get() = admission.endSeconds

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShuttleCommand) return false
            // Doubles and floats are compared with compareTo, so NaN equals NaN and 0.0 differs
            // from -0.0; this matches their hashCode, which keeps equal commands hashing alike.
            return positionSeconds.compareTo(other.positionSeconds) == 0 &&
                rate.compareTo(other.rate) == 0 && admission == other.admission &&
                observedNanos == other.observedNanos
        }

        override fun hashCode(): Int {
            var result = positionSeconds.hashCode()
            result = 31 * result + rate.hashCode()
            result = 31 * result + admission.hashCode()
            result = 31 * result + observedNanos.hashCode()
            return result
        }

        override fun toString(): String =
            "ShuttleCommand(positionSeconds=$positionSeconds, rate=$rate, admission=$admission, " +
                "observedNanos=$observedNanos)"
    }

    class ShuttlePcmWindow(
        val startSeconds: Double,
        val endSeconds: Double,
        val pcm: ByteArray,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ShuttlePcmWindow) return false
            // Equality needs the very same pcm array, while the hash reads its contents; the two
            // stay consistent because one array always has the same contents as itself.
            return startSeconds.compareTo(other.startSeconds) == 0 &&
                endSeconds.compareTo(other.endSeconds) == 0 && pcm === other.pcm
        }

        override fun hashCode(): Int {
            var result = startSeconds.hashCode()
            result = 31 * result + endSeconds.hashCode()
            result = 31 * result + pcm.contentHashCode()
            return result
        }

        override fun toString(): String =
            "ShuttlePcmWindow(startSeconds=$startSeconds, endSeconds=$endSeconds, " +
                "pcm=${pcm.contentToString()})"
    }

    /**
     * A source reports its channel count and duration and may report no native sample rate (null
     * by default). By default, unity bounds return the request unchanged and a unity read is an
     * ordinary readPcm16 call.
     */
    internal interface ShuttlePcmSource : Closeable {
        val channelCount: Int
        val durationSeconds: Double
        val nativeSampleRate: Int? get() = null

        fun unityBounds(startSeconds: Double, endSeconds: Double): Pair<Double, Double> {
            return startSeconds to endSeconds
        }

        fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray?

        fun readUnityPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? = readPcm16(
            startSeconds, endSeconds, targetSampleRate, rangeStartSeconds, rangeEndSeconds,
            isCurrent,
        )
    }

    private class TimelineShuttlePcmSource(
        private val snapshot: ReverbService.TimelineSnapshot,
    ) : ShuttlePcmSource {
        /**
         * The channel count is read from the lease once, at construction, while the duration
         * getter asks the lease again on every access.
         */
        override val channelCount = snapshot.lease.maximumChannelCount()
        override val durationSeconds: Double get() = snapshot.lease.durationSeconds
        override fun close() = Unit

        override fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            // A null child range yields no audio. A range that was acquired is released in the
            // finally block even when conversion throws.
            val owned = snapshot.acquireRange(startSeconds, endSeconds) ?: return null
            // The capacity is only a size hint: seconds × target rate × frame bytes. For example,
            // 0.5 s at 48000 Hz gives 24000 frames times the frame size. A reversed span clamps to
            // zero.
            val output = ByteArrayOutputStream(
                (max(0.0, endSeconds - startSeconds) * targetSampleRate *
                    pcm16FrameBytes(channelCount)).roundToInt().coerceAtLeast(0),
            )
            return try {
                withPcmConversionAdmission(isCurrent) {
                    readRangePcm16(
                        lease = owned,
                        targetSampleRate = targetSampleRate,
                        channelCount = channelCount,
                        output = output,
                    )
                }
                // An empty conversion becomes null, so callers treat "produced nothing" the same
                // as "no range".
                output.toByteArray().takeIf { it.isNotEmpty() }
            } finally {
                snapshot.releaseChildRangeBestEffort(owned)
            }
        }

        /**
         * The unity read skips acquireRange and passes both the window and the outer range bounds
         * straight to the snapshot.
         */
        override fun readUnityPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            return withPcmConversionAdmission(isCurrent) {
                snapshot.readUnityRangePcm16(
                    startSeconds = startSeconds,
                    endSeconds = endSeconds,
                    targetSampleRate = targetSampleRate,
                    channelCount = channelCount,
                    rangeStartSeconds = rangeStartSeconds,
                    rangeEndSeconds = rangeEndSeconds,
                )
            }
        }
    }

    private class RecordingShuttlePcmSource(
        private val reader: RecordingPcm16Reader,
        private val ownsReader: Boolean,
        private val trimRounding: RecordingFrameRounding,
    ) : ShuttlePcmSource {
        override val channelCount: Int get() = reader.layout.channelCount
        /**
         * Duration is frameCount / sampleRate, for example 96000 frames at 48000 Hz gives 2.0 s. A
         * sample rate of zero or less gives 0.0 instead of dividing.
         */
        override val durationSeconds: Double
            get() = reader.layout.sampleRate.takeIf { it > 0 }?.let {
                reader.layout.frameCount.toDouble() / it
            } ?: 0.0
        /**
         * The window is clipped to the frame range chosen by trimRounding, converted back to
         * seconds. If the clipped end falls before the start, the result collapses to an empty
         * span at the start.
         */
        override fun unityBounds(startSeconds: Double, endSeconds: Double): Pair<Double, Double> {
            val layout = reader.layout
            val range = recordingShuttleFrameRange(
                startSeconds, endSeconds, layout.sampleRate, layout.frameCount, trimRounding,
            )
            val start = maxOf(startSeconds, range.first.toDouble() / layout.sampleRate)
            val end = minOf(endSeconds, range.endExclusive.toDouble() / layout.sampleRate)
            return start to if (end < start) start else end
        }

        override val nativeSampleRate: Int get() = reader.layout.sampleRate
        /**
         * The reader is closed only when this source owns it; a borrowed reader stays open for its
         * owner.
         */
        override fun close() {
            if (ownsReader) reader.close()
        }

        /**
         * The rangeStart/rangeEnd pair fixes which frames may be exported, and the requested
         * start/end are clamped inside it. Extra frames around the window, up to the resampling
         * radius, are read so interpolation at the edges has neighbours.
         */
        override fun readPcm16(
            startSeconds: Double, endSeconds: Double, targetSampleRate: Int,
            rangeStartSeconds: Double, rangeEndSeconds: Double,
            isCurrent: () -> Boolean,
        ): ByteArray? {
            val pcm = withPcmConversionAdmission(isCurrent) {
                val layout = reader.layout
                val exportRange = recordingShuttleFrameRange(
                    rangeStartSeconds, rangeEndSeconds, layout.sampleRate, layout.frameCount,
                    trimRounding,
                )
                // The identity check runs both before and after decoding, so a recording that
                // changes mid-read fails with IOException instead of returning mixed data.
                val validateRead = reader.validateRead
                check(!reader.closed) { "Recording PCM reader is closed" }
                if (!validateRead()) {
                    throw IOException("Recording identity changed while reading")
                }
                // FLAC-backed readers take this branch; otherwise the raw channel branch below
                // reads bytes at file offsets.
                val pcm = reader.flac?.let { flac ->
                    require(targetSampleRate > 0)
                    val info = flac.info
                    val channelCount = info.channelCount
                    if (channelCount !in 1..2) {
                        throw IOException("Unsupported PCM channel count")
                    }
                    val frameBytes = channelCount * 2
                    // The export range is clamped into the file's real frame count, so end is
                    // never before start.
                    val start = exportRange.first.coerceIn(0, info.frameCount)
                    val end = exportRange.endExclusive.coerceIn(start, info.frameCount)
                    if (end <= start) ByteArray(0) else {
                        // A non-finite start or end returns an empty array from the let block
                        // only, so the closing identity check still runs.
                        val requestedStart = startSeconds.takeIf(Double::isFinite)?.coerceIn(
                            start.toDouble() / info.sampleRate,
                            end.toDouble() / info.sampleRate,
                        ) ?: return@let ByteArray(0)
                        val requestedEnd = endSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(requestedStart, end.toDouble() / info.sampleRate)
                            ?: return@let ByteArray(0)
                        if (requestedEnd <= requestedStart) ByteArray(0) else {
                        // Rate is source frames per output frame, for example 44100 / 48000 =
                        // 0.91875.
                        val rate = info.sampleRate.toDouble() / targetSampleRate
                        val radius = pcmResamplingRadius(rate)
                        val requestedStartFrame = requestedStart * info.sampleRate
                        // The first read frame backs off by the resampling radius but stays within
                        // [start, end - 1]. For example, a start at 1.0 s and 44100 Hz gives 44100
                        // - radius.
                        val firstFrame =
                            (floor(requestedStartFrame).toLong() - radius).coerceIn(
                                start,
                                end - 1,
                            )
                        // lastFrame is inclusive here: ceil(end frame) plus one plus the radius,
                        // capped at the export end and then reduced by one.
                        val lastFrame =
                            min(
                                end,
                                ceil(requestedEnd * info.sampleRate).toLong() + 1 + radius,
                            ) - 1
                        val readFrames = lastFrame - firstFrame + 1
                        // Both the source read and the output are capped at 16,777,216 bytes,
                        // counted in frames of frameBytes each. The output must also hold at least
                        // one frame.
                        require(readFrames <= 16_777_216 / frameBytes) { "FLAC preview is too large" }
                        val outputFrames =
                            ceil((requestedEnd - requestedStart) * targetSampleRate).toLong()
                        require(outputFrames in 1L..(16_777_216L / frameBytes)) {
                            "FLAC preview is too large"
                        }
                        val readPcm = flac.range(readFrames.toInt(), firstFrame)
                        val source = readFlacPcm16RangeConverter(frameBytes, readFrames, readPcm)
                        val output = ByteArray(outputFrames.toInt() * frameBytes)
                        val converter = PcmRateConverter(readFrames.toInt(), rate, source)
                        // firstLocal is the fractional distance from the first read frame to the
                        // requested start, so output frame 0 lands exactly on requestedStart.
                        val firstLocal =
                            (requestedStartFrame - firstFrame)
                        // Each output frame maps to frame × source/target source frames past the
                        // start; at 44100→48000, frame 48 sits 44.1 source frames in.
                        repeat(outputFrames.toInt()) { frame ->
                            val position =
                                frame * info.sampleRate.toDouble() / targetSampleRate + firstLocal
                            repeat(info.channelCount) { channel ->
                                val value = converter.sample(position, channel).roundToInt()
                                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                                val out = channel * 2 + frame * frameBytes
                                output[out] = value.toByte()
                                output[out + 1] = (value ushr 8).toByte()
                            }
                        }
                        output
                        }
                    }
                } ?: run {
                    val channel = reader.channel
                    val channelCount = layout.channelCount
                    val sampleRate = layout.sampleRate
                    require(targetSampleRate > 0)
                    if (channelCount !in 1..2) {
                        throw IOException("Unsupported PCM channel count")
                    }
                    val frameBytes = channelCount * 2
                    val start = exportRange.first.coerceIn(0, layout.frameCount)
                    val end = exportRange.endExclusive.coerceIn(start, layout.frameCount)
                    if (end <= start) ByteArray(0) else {
                        val requestedStart = startSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(
                                start.toDouble() / sampleRate,
                                end.toDouble() / sampleRate,
                            )
                            ?: return@run ByteArray(0)
                        val requestedEnd = endSeconds.takeIf(Double::isFinite)
                            ?.coerceIn(requestedStart, end.toDouble() / sampleRate)
                            ?: return@run ByteArray(0)
                        // A layout with no frames also yields an empty result, even when the
                        // clamped window is non-empty.
                        if (requestedEnd <= requestedStart || layout.frameCount <= 0) ByteArray(0) else {
                        val rate = sampleRate.toDouble() / targetSampleRate
                        val radius = pcmResamplingRadius(rate)
                        val requestedStartFrame = requestedStart * sampleRate
                        val firstFrame =
                            (floor(requestedStartFrame).toLong() - radius)
                                .coerceIn(start, end - 1)
                        // Unlike the FLAC branch, lastFrame is exclusive here. The radius margin
                        // is added only when the window ends before the export end, and it is
                        // clamped to [firstFrame + 1, end].
                        val endFrame = ceil(requestedEnd * sampleRate).toLong()
                        val lastFrame =
                            if (endFrame < end) (endFrame + 1 + radius).coerceIn(firstFrame + 1, end)
                            else end
                        val readFrames = lastFrame - firstFrame
                        // Read size uses the file layout's own frame size, which may differ from
                        // the 16-bit output frame. It must fit one Int-sized array.
                        val readBytes = layout.frameBytes * readFrames
                        if (readBytes > Int.MAX_VALUE) {
                            throw IOException("Requested PCM source range is too large")
                        }
                        val outputFramesDouble =
                            ceil((requestedEnd - requestedStart) * targetSampleRate)
                        // The output frame count is bounded so that outputFrames × frameBytes
                        // cannot overflow an Int. It is then raised to at least one frame.
                        if (!outputFramesDouble.isFinite() ||
                            outputFramesDouble > Int.MAX_VALUE.toDouble() / frameBytes
                        ) {
                            throw IOException("Requested PCM output range is too large")
                        }
                        val outputFrames = outputFramesDouble.toInt().coerceAtLeast(1)
                        val firstLocal = requestedStartFrame - firstFrame
                        // The file offset is the data chunk start plus firstFrame whole frames of
                        // the stored layout.
                        val dataOffset = layout.dataOffsetBytes +
                            firstFrame * layout.frameBytes
                        // Same format and rate with an aligned start: the bytes are copied as they are.
                        if (
                            layout.sampleFormat == PcmSampleFormat.PCM_16 &&
                            sampleRate == targetSampleRate && firstLocal == 0.0 &&
                            outputFrames <= readFrames
                        ) {
                            // The interruption check runs both before and after the direct copy,
                            // so a cancelled preview does not return copied bytes.
                            checkPcmConversionNotInterrupted()
                            val output = ByteArray(outputFrames * frameBytes)
                            channel.requireReadAt(
                                dataOffset,
                                output,
                                output.size,
                            )
                            val trailing = readBytes.toInt() - output.size
                            if (trailing > 0) {
                                channel.requireReadAt(
                                    dataOffset + output.size,
                                    ByteArray(trailing),
                                    trailing,
                                )
                            }
                            checkPcmConversionNotInterrupted()
                            output
                        } else {
                            // The general path reads the whole source span and decodes it through
                            // the layout-aware converter. It then samples at firstLocal + frame ×
                            // rate and encodes each value back as PCM_16.
                            val readFramesInt = readFrames.toInt()
                            val bytes = ByteArray(readBytes.toInt())
                            channel.requireReadAt(dataOffset, bytes, bytes.size)
                            val source =
                                readWavPcm16RangeConverter(readFramesInt, layout, bytes)
                            val output = ByteArray(outputFrames * frameBytes)
                            val converter =
                                PcmRateConverter(readFramesInt, rate, source)
                            repeat(outputFrames) { frame ->
                                val position = firstLocal + frame * rate
                                val outputOffset = frame * frameBytes
                                repeat(channelCount) { channel ->
                                    PcmNormalizer.encodeSample(
                                        output,
                                        outputOffset + channel * 2,
                                        converter.sample(position, channel),
                                        PcmSampleFormat.PCM_16,
                                    )
                                }
                            }
                            output
                        }
                        }
                    }
                }
                if (!validateRead()) {
                    throw IOException("Recording identity changed while reading")
                }
                // As in the timeline source, an empty result is reported as null.
                pcm.takeIf { it.isNotEmpty() }
            }
            return pcm
        }
    }

    /**
     * Streams a fixed frame range of a recording in its native rate and channel count. The
     * stream's start and end seconds come from the range divided by the sample rate.
     */
    class RecordingPcmStream(
        private val reader: RecordingPcm16Reader,
        private val range: PcmPreviewFrameRange,
        private val controller: TimelineAudioPreviewController,
        private val token: Long,
    ) : PreviewPcmStream {
        override val sampleRate: Int = reader.layout.sampleRate
        override val channelCount: Int = reader.layout.channelCount
        override val startSeconds: Double = range.first.toDouble() / sampleRate
        override val endSeconds: Double = range.endExclusive.toDouble() / sampleRate

        override fun read(callback: ChunkCallback): Long {
            val frameBytes = pcm16FrameBytes(channelCount)
            // Batches are a quarter second of frames, at least one, for example 12000 frames at
            // 48000 Hz. The require ensures a batch's byte size fits an Int.
            val chunkFrames = (sampleRate / 4).coerceAtLeast(1)
            val readBatch = reader::readFramesPcm16
            require(frameBytes > 0 && chunkFrames in 1..(Int.MAX_VALUE / frameBytes))
            var cursor = range.first
            val end = range.endExclusive
            while (cursor < end) {
                controller.checkCurrent(token)
                val frames = minOf(chunkFrames.toLong(), end - cursor).toInt()
                val pcm = readBatch(cursor, frames)
                // Every batch must come back at exactly frames × frameBytes bytes; a short read
                // stops the stream with IOException.
                if (pcm.size != frames * frameBytes) {
                    throw IOException("Incomplete bounded PCM preview batch")
                }
                var written = 0
                // The writer may take a batch in several calls. Each accepted count must be
                // positive, no more than what remains and a whole number of frames, so frame
                // alignment is never split.
                while (written < pcm.size) {
                    controller.checkCurrent(token)
                    val count = callback.consume(pcm, written, pcm.size - written)
                    if (count <= 0 || count > pcm.size - written || count % frameBytes != 0) {
                        throw IOException("Invalid bounded PCM preview write: $count")
                    }
                    written += count
                }
                cursor += frames
            }
            controller.checkCurrent(token)
            // The return value is the number of frames streamed, which is the full range once the
            // loop finishes without a token failure.
            return range.endExclusive - range.first
        }

        /**
         * Closing does nothing here; the reader's lifetime is left to whoever supplied it.
         */
        override fun close() = Unit
    }

    companion object {
        /** At most this many preview tracks exist at once; a released track returns its slot. */
        val trackSlots = Semaphore(4)
        /** Tracks whose release failed; their slots stay taken. */
        val failedTrackReleases = AtomicInteger()

        fun shuttleCheckShuttleCurrent(
            controller: TimelineAudioPreviewController,
            token: Long,
            authority: RecordingScrubAuthority?,
        ) = controller.checkShuttleCurrent(token, authority)

        /**
         * Renders one grain of window into process at unity speed from anchorPosition (seconds),
         * as many frames as the grain's elapsed time plus the budget's extra frames, limited by
         * the free queue (capacity less subtraction). Edges fade over the budget's low-water
         * frames, from observedMinimumGain; maximumRate caps the read step. Returns the frames
         * rendered and advances outputFrame and nextOutputFrame by them.
         */
        fun shuttleRenderGrain(
            source: ShuttlePcmWindow,
            sampleRate: Double,
            anchorPosition: Double,
            channels: Int,
            queueCapacityFrames: Int,
            budget: ShuttleRenderBudget,
            process: Ref.ObjectRef<ShortArray>,
            observedMinimumGain: Float,
            maximumRate: Double,
            elapsedGrainSeconds: Double,
            subtraction: Int?,
            nextOutputFrame: Ref.DoubleRef,
            outputFrame: Ref.IntRef,
        ): Int {
            val frameBytes = pcm16FrameBytes(channels)
            val windowFrames = source.pcm.size / frameBytes
            val free = (queueCapacityFrames - (subtraction ?: 0)).coerceAtLeast(0)
            val frames = minOf(free, ceil(elapsedGrainSeconds * sampleRate).toInt() + budget.extraFrames)
            if (frames <= 0 || windowFrames <= 0) return 0
            if (process.element.size < frames * channels) process.element = ShortArray(frames * channels)
            val output = process.element
            val step = minOf(1.0, maximumRate.coerceAtLeast(0.0))
            val first = (anchorPosition - source.startSeconds) * sampleRate
            val samples = ShuttlePcm16Converter(source.pcm, windowFrames, channels, false)
            val fade = budget.lowWaterFrames.toInt().coerceAtLeast(1)
            for (frame in 0 until frames) {
                val position = first + frame * step
                val base = floor(position).toInt()
                val fraction = (position - base).toFloat()
                val edge = minOf(frame, frames - 1 - frame)
                val gain = if (edge >= fade) 1f else observedMinimumGain + (1f - observedMinimumGain) * edge / fade
                for (channel in 0 until channels) {
                    val value = samples.sample(base, channel) * (1f - fraction) + samples.sample(base + 1, channel) * fraction
                    output[frame * channels + channel] = (value * gain).roundToInt()
                        .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            outputFrame.element += frames
            nextOutputFrame.element += frames * step
            return frames
        }
    }
}
