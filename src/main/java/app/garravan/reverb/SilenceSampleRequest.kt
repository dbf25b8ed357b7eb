/*
 * Collects one room sample from captured PCM and feeds it to a SilenceGateStream, whose callbacks
 * fill a 96-bin peak histogram. A sample is either timed, lasting 4 s, or held, which ends when
 * control becomes Released. acceptCaptured drives all processing: it clips audio from before the
 * start, drops audio from after a release, skips the first half second and, for held audio, keeps
 * the latest half second in a ring that is discarded on release. Results leave only through the
 * state flow; once it is complete, errored or cancelled, further input and control are ignored.
 * controlLock guards the admission flags and the deadline that outside callers read.
 */
package app.garravan.reverb

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.floor
import kotlin.math.log10
import kotlin.random.Random

internal class SilenceSampleRequest(
    heldAudio: Boolean,
) {
    /**
     * Monotonic baseline: capture times and the release time are compared with it, and every
     * deadline is an offset from it.
     */
    val startedAtNanos = System.nanoTime()
    private val cancelled = AtomicBoolean(false)
    /**
     * Held while setting the PCM-observed flags, audioAdmitted and the deadline, so
     * captureTimingUnavailable and failSamplingTimeout never see a half-finished admission.
     */
    val controlLock = Any()
    /**
     * Held can switch to Timed, which applyTimedConversion acts on. Released ends held audio.
     */
    val control = AtomicReference<Control>(if (heldAudio) Control.Held else Control.Timed)
    /**
     * Starts 3 s after start. The first admitted audio moves it to 60 s after start for held
     * audio, or 10 s for timed audio.
     */
    val mutableDeadline = MutableStateFlow(startedAtNanos + 3_000_000_000L)
    @Volatile
    var controlWakeup: (() -> Unit)? = null
    private var unclockedPcmObserved = false
    private var clockedPcmObserved = false
    var audioAdmitted = false
    val deadlineNanos = mutableDeadline.asStateFlow()
    private val mutableState = MutableStateFlow(SilenceSampleState(held = heldAudio))
    /**
     * Only ever goes from true to false, in applyTimedConversion.
     */
    private var heldAudio = heldAudio
    val state = mutableState.asStateFlow()
    private var sourceFormat: Triple<Int, Int, PcmSampleFormat>? = null
    private var analyzer: SilenceGateStream? = null
    /**
     * Counts every frame taken, including the skipped first half second; analyzedFrames counts
     * only frames handed to the analyzer.
     */
    private var frames = 0L
    private var analyzedFrames = 0L
    private var lastPublishedFrames = 0L
    /**
     * Byte ring for held audio: tailStart is the oldest byte and tailCount is the number of bytes
     * it holds.
     */
    private var tail = ByteArray(0)
    private var tailStart = 0
    private var tailCount = 0
    /**
     * Keeps the loudest gain per bin, written by accept; -120 marks an empty bin.
     */
    private val peaks = FloatArray(96) { -120f }

    fun acceptCaptured(
        bytes: ByteArray,
        byteCount: Int,
        sampleRate: Int,
        channels: Int,
        sampleFormat: PcmSampleFormat,
        capturedAtNanos: Long?,
        nowNanos: Long,
    ) {
        if (!running()) return
        require(sampleRate > 0 && channels > 0)
        val bytesPerFrame =
            Math.multiplyExact(channels, sampleFormat.bytesPerSample)
        require(byteCount >= 0 && byteCount <= bytes.size)
        require(byteCount % bytesPerFrame == 0)
        // A chunk is clocked only if its capture time is not later than now. Unclocked chunks are
        // never analyzed; they only mark unclockedPcmObserved and let pending control run.
        val clocked = capturedAtNanos != null && capturedAtNanos <= nowNanos
        if (byteCount > 0) {
            synchronized(controlLock) {
                if (!running()) return
                if (clocked) clockedPcmObserved = true else unclockedPcmObserved = true
            }
        }
        if (!clocked) {
            processPendingControl()
            return
        }

        val capturedAt = requireNotNull(capturedAtNanos)
        // Frames captured before the request started are skipped.
        var clippedOffset = 0
        var clippedBytes = byteCount
        // Example: at 48000 Hz, a 4800-frame chunk spans 100 ms. If it was captured 30 ms before
        // start, ceil(30 ms × 48000) = 1440 frames are skipped.
        if (capturedAt < startedAtNanos) {
            val priorNanos = startedAtNanos - capturedAt
            val availableNanos =
                (byteCount / bytesPerFrame * 1_000_000_000L + (sampleRate - 1L)) / sampleRate
            if (priorNanos < availableNanos) {
                val priorFrames =
                    (priorNanos * sampleRate + 999_999_999L) / 1_000_000_000L
                clippedOffset = (priorFrames * bytesPerFrame).toInt()
                clippedBytes = byteCount - clippedOffset
            } else {
                // The whole chunk predates the start, so nothing is taken. Running still continues
                // so that the format check and the control checks happen.
                clippedOffset = byteCount
                clippedBytes = 0
            }
        }
        if (!running()) return
        require(sampleRate > 0 && channels > 0)
        val timedFrameBytes =
            Math.multiplyExact(channels, sampleFormat.bytesPerSample)
        require(clippedOffset >= 0 && clippedBytes >= 0)
        require(clippedOffset <= bytes.size - clippedBytes && clippedBytes % timedFrameBytes == 0)
        // The first admitted chunk fixes the format; any later change fails the request.
        sourceFormat?.let { (rate, channelCount, currentFormat) ->
            if (rate != sampleRate || channelCount != channels || currentFormat != sampleFormat) {
                fail("Audio input changed. Sample the room again.")
                return
            }
        }
        // Runs before the release check so that a switch from held to timed drains the ring into
        // the analyzer first.
        applyTimedConversion()
        if (!running()) return
        // Audio captured after the release is not counted.
        val releasePreroll = (control.get() as? Control.Released)?.let { release ->
            val acQuiescenceNanos = 60_000_000_000L
            // Frames at the end of the chunk that fall after the release are not counted; the gap
            // is capped at 60 s. Example: a release 20 ms ago at 48000 Hz drops 960 frames.
            val cushionNanos =
                (nowNanos - release.atNanos).coerceAtMost(acQuiescenceNanos).coerceAtLeast(0L)
            ((cushionNanos * sampleRate + 999_999_999L) / 1_000_000_000L)
        } ?: 0L
        val available =
            (clippedBytes / timedFrameBytes - releasePreroll).coerceAtLeast(0L)
        // Held audio may run for up to 60 s of frames; timed audio stops at 4 s.
        val limit = if (heldAudio) {
            60L * sampleRate
        } else {
            sampleRate * 4_000L / 1000L
        }
        val take = minOf(available, (limit - frames).coerceAtLeast(0L)).toInt()
        // The first chunk with frames to take admits audio, extends the deadline and builds the
        // analyzer. The ring exists only if the request is still held at this point.
        if (take > 0 && analyzer == null) {
            synchronized(controlLock) {
                if (!running()) return
                audioAdmitted = true
                mutableDeadline.value =
                    startedAtNanos + (if (control.get() is Control.Held) {
                        60_000L
                    } else {
                        10_000L
                    }) * 1_000_000L
            }
            sourceFormat = Triple(sampleRate, channels, sampleFormat)
            if (heldAudio) {
                // Half a second, rounded up: 48000 Hz gives 24000 frames, so the ring holds 24000
                // × the bytes per frame.
                val tailFrames = (sampleRate * 500L + 999L) / 1000L
                val size = tailFrames.toInt() * channels * sampleFormat.bytesPerSample
                tail = ByteArray(size)
            }
            analyzer =
                SilenceGateStream(
                    sampleRate,
                    channels,
                    sampleFormat,
                    SilenceGateConfig(),
                    PcmStreamNormalizer(),
                    ::accept,
                )
        }
        // The first half second is not analyzed; held audio keeps its latest half second in the
        // tail ring, which is dropped when the hold is released.
        val bytesToTail = minOf(take.toLong(), (((sampleRate * 500L + 999L) / 1000L) - frames).coerceAtLeast(0L)).toInt()
        // Despite its name, bytesToTail is a frame count: these are the frames of the first half
        // second, which are dropped. Only the rest are analyzed.
        val bytesToAnalyze = take - bytesToTail
        if (bytesToAnalyze > 0) {
            if (heldAudio) {
                var offset = clippedOffset + bytesToTail * timedFrameBytes
                var remaining = bytesToAnalyze * timedFrameBytes
                // A chunk at least as large as the ring flushes the whole ring and analyzes all
                // but the chunk's last ring-size bytes. Those last bytes then refill the ring from
                // index 0.
                if (remaining >= tail.size) {
                    drainTail(tailCount)
                    analyze(bytes, offset, remaining - tail.size)
                    val inputEnd = offset + remaining
                    bytes.copyInto(
                        destination = tail,
                        startIndex = inputEnd - tail.size,
                        endIndex = inputEnd,
                    )
                    tailStart = 0
                    tailCount = tail.size
                } else {
                    // Otherwise only enough of the oldest bytes are analyzed to make room. The
                    // chunk is then appended after the newest byte, wrapping to index 0 if needed.
                    drainTail((tailCount + remaining - tail.size).coerceAtLeast(0))
                    val endOffset = tailStart + tailCount
                    val endDestination = endOffset % tail.size
                    val endTake = minOf(remaining, tail.size - endDestination)
                    bytes.copyInto(
                        destination = tail,
                        destinationOffset = endDestination,
                        startIndex = offset,
                        endIndex = offset + endTake,
                    )
                    bytes.copyInto(
                        destination = tail,
                        startIndex = offset + endTake,
                        endIndex = offset + remaining,
                    )
                    tailCount += remaining
                }
            } else {
                analyze(
                    bytes,
                    offset = clippedOffset + bytesToTail * timedFrameBytes,
                    length = bytesToAnalyze * timedFrameBytes,
                )
            }
        }
        frames += take.toLong()
        // After a release, the held sample ends as soon as this chunk is counted.
        if (control.get() is Control.Released) {
            finishHeldAudio()
            return
        }
        val completionFrames =
            if (heldAudio) limit else sampleRate * 4_000L / 1000L
        // Reaching 60 s while still held is a timeout; reaching 4 s while timed completes the
        // sample.
        if (frames >= completionFrames) {
            if (heldAudio) fail("Sampling timed out. Try again.") else finishAnalyzing()
            return
        }
        // Progress is published about every 100 ms of frames.
        if (frames - lastPublishedFrames >= sampleRate / 10) {
            publish(complete = false)
        }
    }

    /**
     * Stores frames in analyzedFrames, which finishHeldAudio checks against half a second.
     */
    private fun analyze(bytes: ByteArray, offset: Int, length: Int) {
        if (length == 0) return
        val checkedSourceFormat = requireNotNull(sourceFormat)
        val (_, channels, sampleFormat) = checkedSourceFormat
        requireNotNull(analyzer).accept(bytes, offset, length)
        analyzedFrames += length / (channels * sampleFormat.bytesPerSample)
    }

    fun cancel() {
        cancelled.set(true)
        // Marks the state cancelled even after it is complete; later publishes then leave the
        // state unchanged.
        mutableState.update { it.copy(complete = false, cancelled = true) }
        controlWakeup?.invoke()
    }

    fun captureTimingUnavailable(): Boolean {
        return synchronized(controlLock) {
            // True only when every chunk seen so far lacked a usable timestamp and none was
            // admitted.
            unclockedPcmObserved && !clockedPcmObserved && !audioAdmitted
        }
    }

    fun running(): Boolean = !cancelled.get() && !mutableState.value.complete && mutableState.value.error == null

    internal fun processPendingControl() {
        if (!running()) return
        applyTimedConversion()
        if (control.get() is Control.Released) finishHeldAudio()
    }

    private fun applyTimedConversion() {
        // Converting a held sample to timed is allowed only if no more than 4 s have been taken.
        // The ring is flushed into the analyzer instead of being discarded, and a sample already
        // at exactly 4 s finishes at once.
        if (heldAudio && control.get() is Control.Timed) {
            heldAudio = false
            val limit = sourceFormat?.first?.times(4_000L)?.div(1000)
            if (limit != null && frames > limit) {
                fail("Sample the room again.")
                return
            }
            drainTail(tailCount)
            tail = ByteArray(0)
            publish(complete = false)
            if (limit == frames) finishAnalyzing()
        }
    }

    private fun finishHeldAudio() {
        if (!running()) return
        val rate = sourceFormat?.first ?: 0
        // The ring is dropped without analysis, so the last half second before the release never
        // reaches the analyzer.
        tail = ByteArray(0)
        tailStart = 0
        tailCount = 0
        // At least half a second must have been analyzed. A rate of 0 means no audio was ever
        // admitted.
        if (
            rate != 0 &&
            analyzedFrames >= (rate * 500L + 999L) / 1000L
        ) {
            finishAnalyzing()
        } else {
            publishTooShort()
        }
    }

    private fun drainTail(bytes: Int) {
        // Returning early on 0 also avoids taking the modulo of an empty ring.
        if (bytes == 0) return
        // The oldest bytes can wrap. Example: with a ring of size 100, tailStart 80 and 50 bytes,
        // bytes 80–99 go first, then 0–29, and tailStart becomes 30.
        val first = minOf(bytes, tail.size - tailStart)
        analyze(tail, tailStart, first)
        analyze(tail, 0, bytes - first)
        tailStart = (tailStart + bytes) % tail.size
        tailCount -= bytes
    }

    private fun finishAnalyzing() {
        val stream = requireNotNull(analyzer)
        if (!stream.finished) {
            stream.finished = true
            // Flushes the frames the analyzer still holds, once. If flushing throws, the stream is
            // marked failed before the exception propagates.
            if (!stream.failed && stream.frames > 0) {
                try {
                    stream.emit(stream.frames)
                } catch (throwable: Throwable) {
                    stream.failed = true
                    throw throwable
                }
            }
        }
        publish(complete = true)
    }

    /**
     * Spectrum callback of the analyzer: every detected component goes to the peak bin of its
     * frequency on the 20 Hz to 20 kHz log scale, keeping the loudest level per bin.
     */
    private fun accept(spectrum: SilenceSpectrum, take: Int) {
        for (component in spectrum.detectedPowers.indices) {
            val exact = silenceFrequencyFraction(spectrum.detectedFrequencies[component]) * peaks.lastIndex
            val floor = floor(exact)
            // Stochastic rounding: the fractional part is the chance of rounding up. For example,
            // 3.25 gives bin 4 with probability 0.25 and bin 3 otherwise.
            val index = if (exact > floor && Random.nextDouble() < exact - floor) {
                floor.toInt() + 1
            } else {
                floor.toInt()
            }
            val power = spectrum.detectedPowers[component]
            // Indices outside the 96 bins are ignored; a power of zero or less counts as -120.
            if (index in peaks.indices) {
                peaks[index] = maxOf(peaks[index], if (power > 0.0) (10.0 * log10(power)).toFloat() else -120f)
            }
        }
    }

    private fun publish(complete: Boolean) {
        val rate = sourceFormat?.first ?: 0
        lastPublishedFrames = frames
        // Example: timed at 48000 Hz with 96000 frames gives 2000 ms and progress 0.5. Held
        // progress is measured against 1.5 s and stays at 0.99 until complete.
        val elapsedMillis = if (rate <= 0) 0L else frames * 1000L / rate
        val limitMillis = if (heldAudio) {
            1_500L
        } else {
            4_000L
        }
        val next = SilenceSampleState(
            progress = if (complete) {
                1f
            } else {
                (elapsedMillis.toFloat() / limitMillis).coerceIn(0f, 0.99f)
            },
            sampleRate = rate,
            peaks = peaks.toList(),
            complete = complete,
            held = heldAudio,
            elapsedMillis = elapsedMillis,
        )
        mutableState.update {
            // Never overwrites a cancelled or errored state.
            if (it.cancelled || it.error != null || cancelled.get()) it else next
        }
    }

    internal fun publishTooShort() {
        val timingUnavailable = captureTimingUnavailable()
        mutableState.update {
            // Because update is inline, this return leaves publishTooShort without changing the
            // state.
            if (it.cancelled || it.complete || it.error != null || cancelled.get()) return
            if (timingUnavailable) {
                it.copy(
                    complete = false,
                    error = "Microphone timing is unavailable. Try again.",
                )
            } else {
                it.copy(
                    complete = false,
                    error = "Hold a little longer, then release.",
                    tooShort = true,
                )
            }
        }
    }

    fun fail(error: String, cause: Throwable? = null) {
        mutableState.update {
            // Only the first error is kept, and a cancellation is never turned into an error.
            if (it.cancelled || cancelled.get() || it.error != null) {
                it
            } else {
                it.copy(complete = false, error = error, errorCause = cause)
            }
        }
    }

    fun failSamplingTimeout(error: String) {
        synchronized(controlLock) {
            // An existing error wins. Otherwise, a request that saw only untimed audio reports the
            // timing message instead of the caller's error.
            val sealedError = mutableState.value.error
                ?: if (captureTimingUnavailable()) {
                    "Microphone timing is unavailable. Try again."
                } else {
                    error
                }
            mutableState.update { current ->
                if (
                    current.complete ||
                    current.cancelled ||
                    current.error != null ||
                    cancelled.get()
                ) {
                    current
                } else {
                    current.copy(error = sealedError)
                }
            }
        }
    }

    fun remainingTimeoutMillis(nowNanos: Long = System.nanoTime()): Long {
        val remaining = deadlineNanos.value - nowNanos
        // Rounds up to whole milliseconds: 1 ns left reports 1 ms, and an elapsed deadline reports
        // 0.
        return if (remaining <= 0L) 0L else (remaining + 999_999L) / 1_000_000L
    }

    /**
     * Held and Timed select how the sample runs. Released records when the hold ended, for release
     * preroll.
     */
    sealed interface Control {
        data object Timed : Control
        data object Held : Control
        data class Released(val atNanos: Long) : Control
    }
}
