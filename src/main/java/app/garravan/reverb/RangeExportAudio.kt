/*
 * Collects free-standing helpers for silence calibration, recording export and shuttle playback.
 * The export path copies a frame range from an open WAV or FLAC channel into a new writer, then
 * verifies and publishes it. Shared PCM16 read/write helpers drive the fade, window and crossfade
 * functions. The shuttle timing helpers all scale by shuttleAudibleSpeed. The no-replace move
 * encodes its paths with noReplaceUtf8 before the native call, and every file-copy recovery
 * failure goes through reportFileCopyRecoveryIncident, which reports at most once per owner.
 */
package app.garravan.reverb

import android.content.Context
import android.system.ErrnoException
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.ulp
import kotlin.text.Charsets
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

internal val unavailableJournalIncident = FileCopyRecoveryIncidentOwner()

/**
 * A missing key gives the default gate with detection on. A present key whose value is not a
 * String, or that fails to decode with IllegalArgumentException, gives the default gate with
 * detection off. So detection stays on only when the key is absent or decodes cleanly.
 */
internal fun decodeOnboardingSilence(preferences: Map<String, Any?>): OnboardingSilenceConfiguration =
    if (!preferences.containsKey("SILENCE_GATE")) {
        OnboardingSilenceConfiguration(SilenceGateConfig(), true)
    } else {
        val configuration = (preferences["SILENCE_GATE"] as? String)?.let { encoded ->
            try {
                decodeSilenceGate(encoded)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        OnboardingSilenceConfiguration(
            configuration ?: SilenceGateConfig(),
            configuration != null,
        )
    }

/**
 * The checks run in priority order. Disabled beats everything, FULL applies only to the one-shot
 * slot, RECORDING needs both listening and this slot active, and ACTIVE needs only the slot.
 * Example: a full one-shot slot that is active while listening shows FULL, not RECORDING.
 */
internal fun recordingTileUiState(
    slot: ReverbService.BufferSlot,
    snapshot: RecordingTileSnapshot,
): RecordingTileUiState {
    val active = snapshot.activeBuffer
    val enabled = when (slot) {
        ReverbService.BufferSlot.ONE_SHOT -> snapshot.oneShotEnabled
        ReverbService.BufferSlot.LOOPING -> snapshot.loopingEnabled
    }
    return when {
        !enabled -> RecordingTileUiState.DISABLED
        slot == ReverbService.BufferSlot.ONE_SHOT && snapshot.oneShotFull ->
            RecordingTileUiState.FULL
        snapshot.listening && active == slot -> RecordingTileUiState.RECORDING
        active == slot -> RecordingTileUiState.ACTIVE
        else -> RecordingTileUiState.AVAILABLE
    }
}

/**
 * Starts the sampler, then loops until the request's state is complete, cancelled or errored. Each
 * wait is bounded by the request's deadline plus a grace period and restarts whenever the deadline
 * moves. The request is cancelled and the sampler released on both the success and failure paths.
 */
internal suspend fun calibrateSilence(
    startOwner: () -> SilenceSampleOwner,
    onState: (SilenceSampleState) -> Unit,
): SilenceCalibrationResult {
    val sampler = startOwner()
    val request = sampler.request as SilenceSampleRequest
    val result = try {
        // Reports the state before start so the caller sees the initial value even if sampling
        // ends at once.
        onState(request.state.value)
        sampler.start()
        var terminal: SilenceSampleState
        while (true) {
            val current = request.state.value
            // The current value is checked before suspending, so a state that is already terminal
            // is not missed.
            if (current.complete || current.cancelled || current.error != null) {
                onState(current)
                terminal = current
                break
            }
            val deadline = request.deadlineNanos.value
            // Allows 250 ms past the sampling deadline before the calibration times out.
            val remainingNanos = deadline + 250_000_000L - System.nanoTime()
            // Rounds up to whole milliseconds so the wait never ends before the deadline; 1 ns
            // left becomes 1 ms.
            val remainingMillis =
                if (remainingNanos <= 0L) 0L else (remainingNanos + 999_999L) / 1_000_000L
            if (remainingMillis == 0L) {
                terminal = request.timeoutOrTerminal()
                break
            }
            // Pairing state with deadline wakes the wait when the deadline is extended as well as
            // when the state changes. A timeout yields null.
            val next = withTimeoutOrNull(remainingMillis) {
                request.state
                    .combine(request.deadlineNanos) { state, deadlineNanos -> state to deadlineNanos }
                    .first { (state, deadlineNanos) ->
                        onState(state)
                        // onState runs for every emission, including the first, which can repeat a
                        // state already reported.
                        state.complete || state.cancelled || state.error != null ||
                            deadlineNanos != deadline
                    }
            }
            if (next == null) {
                terminal = request.timeoutOrTerminal()
                break
            }
            val nextState = next.first
            if (nextState.complete || nextState.cancelled || nextState.error != null) {
                terminal = nextState
                break
            }
        }
        // Cancellation is checked before too-short, and too-short before error, so the first
        // matching flag decides the exception.
        if (terminal.cancelled) throw CancellationException("Calibration cancelled")
        if (terminal.tooShort) throw SilenceCalibrationTooShort()
        terminal.error?.let { throw terminal.errorCause ?: SilenceCalibrationUnavailable(it) }
        // silenceCalibrationResult can still throw, for example when the sample is too loud; it
        // runs inside the try so cleanup still happens.
        silenceCalibrationResult(terminal)
    } catch (error: Throwable) {
        try {
            request.cancel()
            sampler.release()
        } catch (cleanupError: Throwable) {
            // The identity check is needed because addSuppressed throws IllegalArgumentException
            // when given the exception itself.
            if (cleanupError !== error) error.addSuppressed(cleanupError)
        }
        throw error
    }
    request.cancel()
    sampler.release()
    return result
}

/**
 * Re-reads the state because it may have become terminal after the wait gave up. Only a
 * still-running request is turned into an unavailable-timing or timed-out failure.
 */
private fun SilenceSampleRequest.timeoutOrTerminal(): SilenceSampleState {
    val current = state.value
    if (current.complete || current.cancelled || current.error != null) return current
    if (captureTimingUnavailable()) {
        throw SilenceCalibrationUnavailable(
            "Microphone timing is unavailable. Try again."
        )
    }
    throw SilenceCalibrationTimedOut()
}

/**
 * Copies frames firstFrame until firstFrame + frameCount into a new export target. Raw WAV bytes
 * are read straight from the channel; FLAC is decoded. The writer is closed by use before verify
 * runs, and the verified fingerprint is passed to publish. Duration is frameCount * 1000 /
 * sampleRate, so 96000 frames at 48000 Hz gives 2000 ms.
 */
internal fun writeVerifiedRecordingFrameCopy(
    context: Context,
    channel: FileChannel,
    layout: WavPcmLayout,
    flac: Boolean,
    plan: RecordingConversionPlan,
    displayName: String,
    startedAtMillis: Long,
    format: ExportFormat,
    quality: Int,
    emptyOutputMessage: String? = null,
    checkInterrupted: () -> Unit = {},
    publish: (RecordingOutputTarget, StableOutputFingerprint) -> RecordingOutputTarget,
): RecordingEntity {
    val frameCount = plan.frameCount
    val sampleFormat = plan.sampleFormat
    val target = createOutputTargetInDirectory(
        context,
        RecorderPreferences.currentExportDirectoryUri(context),
        displayName,
        format.outputMimeType,
        startedAtMillis,
        StagingOutputKind.EXPORT_TRACKED,
    ) {}
    val writer = createRecordingAudioWriter(
        context,
        target,
        format,
        layout.sampleRate,
        layout.channelCount,
        sampleFormat,
        quality,
    )
    val firstFrame = plan.firstFrame
    writer.use {
        // The scratch buffer is reused across chunks and replaced only when a larger chunk
        // arrives.
        var scratch: ByteArray? = null
        fun consume(bytes: ByteArray, offset: Int, length: Int) {
            checkInterrupted()
            // Only the 8-to-16-bit combination is converted; every other case passes the bytes
            // through unchanged.
            if (sampleFormat == PcmSampleFormat.PCM_16 && layout.sampleFormat == PcmSampleFormat.PCM_8) {
                // Widens unsigned 8-bit samples into the high byte of signed 16-bit samples.
                val widenedBytes = length * 2
                val widened = scratch?.takeIf { it.size >= widenedBytes }
                    ?: ByteArray(widenedBytes).also { scratch = it }
                for (sample in 0 until length) {
                    // Only the odd (high) bytes are written, so the low bytes stay zero from
                    // allocation, including on reuse. Example: 0xFF becomes 127, giving 0x7F00 =
                    // 32512, and 0x80 becomes 0.
                    widened[sample * 2 + 1] = ((bytes[offset + sample].toInt() and 0xff) - 128).toByte()
                }
                writer.write(widened, 0, widenedBytes)
                return
            }
            writer.write(bytes, offset, length)
        }

        if (!flac) {
            // Reads about 128 KiB per chunk, so 16-bit stereo with 4-byte frames reads 32768
            // frames at a time. The max(1, …) keeps at least one frame when a frame is larger than
            // that. A frameCount of 0 gives 0 and the loop never runs.
            val framesPerRead = min(
                frameCount,
                max(1, 131_072 / layout.frameBytes).toLong(),
            ).toInt()
            val bytes = ByteArray(layout.frameBytes * framesPerRead)
            val buffer = ByteBuffer.wrap(bytes)
            var copied = 0L
            while (copied < frameCount) {
                val frames = min(framesPerRead.toLong(), frameCount - copied).toInt()
                // Byte position is the data offset plus (firstFrame + copied) frames.
                channel.requireReadAt(
                    (firstFrame + copied) * layout.frameBytes + layout.dataOffsetBytes,
                    buffer,
                    layout.frameBytes * frames,
                )
                consume(bytes, 0, frames * layout.frameBytes)
                copied += frames
            }
        } else {
            val decoder = FlacPcmDecoder(channel, RecordingReadCleanup.Propagate)
            val info = decoder.info
            decoder.use {
                // Only a copy of the whole stream is hashed, because the stored FLAC MD5 covers
                // all decoded audio. The digest sees decoder output before any widening.
                val digest = if (firstFrame == 0L && frameCount == info.frameCount) {
                    MessageDigest.getInstance("MD5")
                } else {
                    null
                }
                decoder.readFrames(firstFrame, frameCount) { bytes, offset, length ->
                    digest?.update(bytes, offset, length)
                    consume(bytes, offset, length)
                }
                digest?.let { verifier ->
                    val expected = info.md5
                    val actual = verifier.digest()
                    // An all-zero checksum means the stream carries no checksum to verify.
                    if (expected.any { it != 0.toByte() } && !expected.contentEquals(actual)) {
                        throw IOException("Original FLAC audio checksum does not match")
                    }
                }
            }
        }
        // A final interrupt check before the writer closes.
        checkInterrupted()
    }
    // Runs after the writer is closed, so the sample byte count is final.
    if (emptyOutputMessage != null && writer.totalSampleBytesWritten <= 0L) {
        throw IOException(emptyOutputMessage)
    }
    val proof = writer.verify(context, checkInterrupted)
    val published = publish(target, proof)
    val sampleRate = layout.sampleRate
    return buildRecordingEntity(
        context,
        published,
        frameCount * 1000L / sampleRate,
        buildCodecSummary(context, format, sampleRate, layout.channelCount, sampleFormat, quality),
        writer.totalFileBytesWritten,
        // A file's identity as verified (its size and time changed since it was created).
        proof.fileKey,
    )
}

/**
 * Applies a smoothstep fade to the last fadeFrames frames; a trailing partial frame is dropped.
 * Progress runs from 0 to 1, so the first faded frame keeps full gain and the last is silenced.
 * Example: 3 fade frames give progress 0, 0.5, 1 and gains 1, 0.5, 0. A fade count of 0 or less
 * returns an unchanged copy.
 */
internal fun fadeOutShuttlePcm16(
    source: ByteArray,
    channels: Int,
    fadeFrames: Int,
): ByteArray {
    val frameBytes = pcm16FrameBytes(channels)
    val inputFrames = source.size / frameBytes
    if (inputFrames <= 0) return byteArrayOf()
    val faded = source.copyOf(inputFrames * frameBytes)
    val fadeSamples = fadeFrames.coerceIn(0, inputFrames)
    val fadeStart = inputFrames - fadeSamples
    for (frame in fadeStart until inputFrames) {
        val progress =
            if (fadeSamples == 1) 1f else (frame - fadeStart).toFloat() / (fadeSamples - 1)
        val smooth = progress * progress * (3f - 2f * progress)
        val gain = 1f - smooth
        val offset = frame * channels
        repeat(channels) { channel ->
            val sample = offset + channel
            writePcm16(
                faded,
                sample,
                (readPcm16(faded, sample) * gain).roundToInt().coerceIn(-32768, 32767),
            )
        }
    }
    return faded
}

/**
 * Little-endian signed 16-bit; toShort sign-extends, so bytes 0x00, 0x80 give -32768 and 0xFF,
 * 0x7F give 32767.
 */
internal fun readPcm16(bytes: ByteArray, sample: Int): Int {
    val offset = sample * 2
    return ((bytes[offset + 1].toInt() shl 8) or (bytes[offset].toInt() and 0xff))
        .toShort()
        .toInt()
}

/**
 * Stores only the low 16 bits, so callers must clamp first or out-of-range values wrap.
 */
internal fun writePcm16(bytes: ByteArray, sample: Int, value: Int) {
    val offset = sample * 2
    bytes[offset] = (value and 0xff).toByte()
    bytes[offset + 1] = ((value ushr 8) and 0xff).toByte()
}

/**
 * Only mono and stereo are accepted; any other count throws IllegalArgumentException.
 */
internal fun pcm16FrameBytes(channels: Int): Int {
    require(channels in 1..2)
    return channels * 2
}

/** Applies a smoothstep fade-in and fade-out over the given number of edge frames. */
internal fun windowShuttlePcm16(
    source: ByteArray,
    edgeFrames: Int,
    channels: Int,
): ByteArray {
    val frameBytes = pcm16FrameBytes(channels)
    val frameCount = source.size / frameBytes
    if (frameCount <= 0) return byteArrayOf()
    // Caps each fade at half the frames rounded up, so 5 frames allow at most 3.
    val fadeFrames = edgeFrames.coerceIn(0, (frameCount + 1) / 2)
    if (fadeFrames <= 0) return source.copyOf(frameCount * frameBytes)

    val windowed = source.copyOf(frameCount * frameBytes)
    // Dividing by fadeFrames - 1 makes progress reach 1 on the last fade frame. With a single fade
    // frame the divisor is 1, so only the first and last frames are silenced. Example: 5 frames
    // and 3 edge frames give envelopes 0, 0.5, 1, 0.5, 0.
    val floatingTail = (fadeFrames - 1).takeIf { it >= 1 }?.toFloat() ?: 1f
    repeat(frameCount) { frame ->
        val fadeIn = (frame / floatingTail).coerceIn(0f, 1f)
        val fadeOut = ((frameCount - 1 - frame) / floatingTail).coerceIn(0f, 1f)
        // The nearer edge decides the gain.
        val progress = min(fadeIn, fadeOut)
        val envelope = progress * progress * (3f - 2f * progress)
        val offset = frame * channels
        repeat(channels) { channel ->
            val sample = offset + channel
            writePcm16(
                windowed,
                sample,
                (readPcm16(windowed, sample) * envelope).roundToInt().coerceIn(-32768, 32767),
            )
        }
    }
    return windowed
}

internal fun transformShuttlePcm16Write(
    output: ByteArray,
    channels: Int,
    frame: Int,
    channel: Int,
    value: Float,
) {
    // Rounds, clamps to the signed 16-bit range and writes at the interleaved index frame *
    // channels + channel.
    writePcm16(output, frame * channels + channel, value.roundToInt().coerceIn(-32768, 32767))
}

/**
 * Splits source into a completed part and a retained tail of up to overlapFrames frames, which the
 * caller passes back as previous next time. The head of the completed part is crossfaded with that
 * tail. Example: 10 frames, overlap 3 and a 3-frame previous tail retain 3 and complete 7, and the
 * first 3 get source gains 0.156, 0.5 and 0.844.
 */
internal fun crossfadeShuttlePcm16(
    previous: ByteArray?,
    source: ByteArray,
    overlapFrames: Int,
    channels: Int,
    fadeInFrames: Int,
): ShuttleCrossfadeResult {
    val frameBytes = pcm16FrameBytes(channels)
    val sourceFrames = source.size / frameBytes
    if (sourceFrames <= 0) {
        // An empty source passes previous through as the retained tail, so the pending overlap is
        // not lost.
        return ShuttleCrossfadeResult(ByteArray(0), previous ?: ByteArray(0))
    }
    val overlap = overlapFrames.coerceAtLeast(0)
    val retainedFrames = min(overlap, sourceFrames)
    val completedFrames = sourceFrames - retainedFrames
    val previousFrames = (previous?.size ?: 0) / frameBytes
    val crossfadeFrames = min(previousFrames, min(completedFrames, overlap))
    val completedBytes = completedFrames * frameBytes
    val completed = ByteArray(completedBytes)
    var written = 0
    if (crossfadeFrames > 0 && previous != null) {
        for (frame in 0 until crossfadeFrames) {
            // Progress skips 0 and 1, so neither signal is at full or zero weight at the
            // crossfade's edges.
            val progress = (frame + 1).toFloat() / (crossfadeFrames + 1)
            val gain = (3f - progress * 2f) * (progress * progress)
            for (channel in 0 until channels) {
                val sample = frame * channels + channel
                val old = readPcm16(previous, sample)
                writePcm16(
                    completed,
                    written * channels + channel,
                    (readPcm16(source, sample) * gain + (1f - gain) * old)
                        .roundToInt()
                        .coerceIn(-32768, 32767),
                )
            }
            written++
        }
    }
    // Fade-in applies only when there is no previous tail. Progress still divides by fadeInFrames
    // + 1 when the fade is cut short by completedFrames, so a shortened fade ends below full gain.
    if (previousFrames == 0 && fadeInFrames > 0) {
        val fadeFrames = min(fadeInFrames, completedFrames)
        for (frame in 0 until fadeFrames) {
            val progress = (frame + 1).toFloat() / (fadeInFrames + 1)
            val gain = (3f - progress * 2f) * (progress * progress)
            for (channel in 0 until channels) {
                writePcm16(
                    completed,
                    written * channels + channel,
                    (readPcm16(source, frame * channels + channel) * gain).roundToInt(),
                )
            }
            written++
        }
    }
    val copyStart = written * frameBytes
    // Frames after the processed head are copied unchanged.
    source.copyInto(completed, copyStart, copyStart, completedBytes)
    val retained = if (retainedFrames > 0) {
        // The retained tail is the last retainedFrames whole frames of source; a trailing partial
        // frame is dropped.
        source.copyOfRange(completedBytes, sourceFrames * frameBytes)
    } else {
        ByteArray(0)
    }
    return ShuttleCrossfadeResult(completed, retained)
}

/**
 * Only rejection maps to false; any other exception from execute propagates.
 */
internal fun executeIfAccepted(executor: Executor, runnable: Runnable): Boolean =
    try {
        executor.execute(runnable)
        true
    } catch (e: RejectedExecutionException) {
        false
    }

/**
 * Every flag becomes false and the active buffer null. The durations, and whether they are known,
 * carry over only when a snapshot exists.
 */
internal fun failClosedRecordingTileSnapshot(snapshot: RecordingTileSnapshot?): RecordingTileSnapshot =
    RecordingTileSnapshot(
        null,
        false,
        false,
        false,
        snapshot?.oneShotSeconds ?: 0f,
        snapshot?.loopingSeconds ?: 0f,
        snapshot != null && snapshot.durationCountersKnown,
    )

/**
 * Takes the ceiling with a two-ulp tolerance, so a product that comes out one ulp above 4800 gives
 * frame 4800, not 4801.
 */
internal fun firstFullShuttleFrame(seconds: Double, sampleRate: Int): Long {
    val exact = seconds * sampleRate
    return ceil(exact - exact.ulp * 2.0).toLong()
}

/**
 * A missing key returns null with no rejection. A value that is not a list, or has the wrong size,
 * records a rejection and also returns null.
 */
internal fun legacyProviderGroup(
    key: String,
    expectedCount: Int,
    lookup: (String) -> Any?,
    rejections: ArrayList<LegacySavedUiRejection>,
): LegacyProviderGroup? {
    val value = lookup(key) ?: return null
    val providers = value as? List<*>
    if (providers != null && providers.size == expectedCount) {
        return LegacyProviderGroup(key, providers, rejections)
    }
    rejections.add(LegacySavedUiRejection(key, null, "Unexpected released provider count or list"))
    return null
}

/**
 * Both paths must share one parent and neither name may be "." or "..". The native move receives
 * the parent path and the two bare names as UTF-8 bytes, and 0 means success.
 */
internal fun moveFileWithoutOverwrite(source: File, target: File) {
    val sourceFile = source.absoluteFile
    val targetFile = target.absoluteFile
    val parent = sourceFile.parentFile
    if (
        parent == null ||
        parent != targetFile.parentFile ||
        sourceFile.name in listOf(".", "..") ||
        targetFile.name in listOf(".", "..")
    ) {
        throw IOException("No-replace move requires same-parent file paths")
    }
    val result = NoReplaceMoveNative.INSTANCE.move(
        noReplaceUtf8(parent.path),
        noReplaceUtf8(sourceFile.name),
        noReplaceUtf8(targetFile.name),
    )
    if (result == 0) return
    val sourcePath = sourceFile.path
    val targetPath = targetFile.path
    require(result != 0)
    // 65536 reports a name too long for the filesystem; negative codes mean no-replace moves are unsupported.
    if (result == 65536) {
        throw NoReplaceMoveNameTooLong(
            sourcePath,
            targetPath,
            "Recording name is too long for this filesystem",
        )
    }
    // A negative result carries a negated errno; the message is built from its absolute value.
    val errno = if (result < 0) -result else result
    val message = "${ErrnoException("renameat2(RENAME_NOREPLACE)", errno).message} (errno $errno)"
    throw when {
        result < 0 -> NoReplaceMoveUnsupported(
            "No-replace move unsupported for $sourcePath -> $targetPath: $message"
        )
        // Only positive codes reach these mappings; EEXIST and ENOENT get their specific
        // file-system exceptions.
        result == OsConstants.EEXIST -> FileAlreadyExistsException(sourcePath, targetPath, message)
        result == OsConstants.ENOENT -> NoSuchFileException(sourcePath, targetPath, message)
        else -> FileSystemException(sourcePath, targetPath, message)
    }
}

/**
 * The first call anchors at the position. Later calls advance the anchor by exactly one step once
 * the position has moved step - speed * 0.008 in the playback direction; otherwise they return
 * null. Example: rate 2 gives a step of 0.032 and a threshold of 0.016, so anchor 1.0 with
 * position 1.02 returns 1.032.
 */
internal fun nextContinuousShuttleGrainAnchorSeconds(
    previousAnchorSeconds: Double?,
    positionSeconds: Double,
    rate: Float,
): Double? {
    if (previousAnchorSeconds == null) return positionSeconds
    val speed = abs(rate.toDouble())
    val direction = if (rate < 0f) -1.0 else 1.0
    val step = max(0.016 * speed, shuttleAudibleSpeed(rate) * 0.008)
    if ((positionSeconds - previousAnchorSeconds) * direction + 1e-9 >= step - speed * 0.008) {
        return direction * step + previousAnchorSeconds
    }
    return null
}

/**
 * Non-finite input or a zero rate gives null, and a missing or non-finite anchor restarts at the
 * position. Otherwise the anchor needs at least 16 ms of advance, jumps to the position past 64
 * ms, and else moves by at most max(1, speed) * 0.016. Example: rate -1, anchor 2.0 and position
 * 1.97 return 1.984.
 */
internal fun nextShuttleSourceAnchorSeconds(
    previousAnchorSeconds: Double?,
    positionSeconds: Double,
    rate: Float,
): Double? {
    if (!positionSeconds.isFinite() || !rate.isFinite()) return null
    val speed = abs(rate)
    if (speed == 0f) return null
    val anchor = previousAnchorSeconds?.takeIf { it.isFinite() } ?: return positionSeconds
    val direction = if (rate >= 0f) 1.0 else -1.0
    val advance = (positionSeconds - anchor) * direction
    // Movement against the playback direction makes advance negative, so it also returns null.
    if (1e-9 + advance < 0.016) return null
    if (shuttleSourceRequiresReanchor(anchor, positionSeconds, rate)) return positionSeconds
    return min(advance, max(1f, speed) * 0.016) * direction + anchor
}

internal fun noReplaceUtf8(path: String): ByteArray {
    // Rejected explicitly because UTF-8 encodes NUL as a zero byte without error.
    if ('\u0000' in path) throw IOException("NUL in no-replace path")
    try {
        // REPORT turns unpaired surrogates into a CharacterCodingException instead of silently
        // substituting.
        val encoded = Charsets.UTF_8.newEncoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .encode(CharBuffer.wrap(path))
        val bytes = ByteArray(encoded.remaining())
        encoded.get(bytes)
        return bytes
    } catch (e: CharacterCodingException) {
        throw IOException("Malformed Unicode in no-replace path", e)
    }
}

/**
 * Makes up to three attempts, pausing 100 ms and then 500 ms between them. Only the third failure
 * is reported, and errors from report are swallowed. A cancellation rethrows at once, and an
 * exception from pause propagates.
 */
internal suspend fun persistCaptureInputObservation(
    persist: () -> Unit,
    pause: suspend (Long) -> Unit,
    report: (Exception) -> Unit,
) {
    var attempt = 0
    while (attempt < 3) {
        try {
            persist()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            if (attempt != 2) {
                pause(if (attempt == 0) 100L else 500L)
                attempt++
                continue
            }
            try {
                report(e)
            } catch (ignored: Throwable) {
            }
        }
        break
    }
}

internal fun playbackChannelMask(channels: Int): Int =
    when (channels) {
        // Android's mono and stereo output channel masks.
        1 -> 4
        2 -> 12
        else -> throw IllegalArgumentException("Unsupported playback channel count: $channels")
    }

/**
 * Returns null for non-lists, and for any list holding an element other than Int, Long, Boolean or
 * String (null included). An empty list is returned as is.
 */
internal fun primitiveSavedList(value: Any?): List<*>? {
    val list = value as? List<*> ?: return null
    if (list.isEmpty()) return list
    for (item in list) {
        if (item !is Int && item !is Long && item !is Boolean && item !is String) return null
    }
    return list
}

/**
 * NaN, infinities, zero and negatives give 0. Other values are truncated, so 1.5 gives 1500, and
 * the clamp keeps very large floats at Long.MAX_VALUE.
 */
internal fun quickTileDurationMillis(seconds: Float): Long {
    if (!seconds.isFinite() || seconds <= 0f) return 0L
    val millis = seconds * 1000.0
    return millis.coerceAtMost(Long.MAX_VALUE.toDouble()).toLong()
}

/**
 * When recovery demands intervention, an incident is reported for each record matching this source
 * and fingerprint before the exception is rethrown. The snapshot is taken again, so it reflects
 * the state after the failed attempt.
 */
internal fun recoverCopiedFileRecord(
    context: Context,
    file: File,
    displayName: String,
    fingerprint: StableOutputFingerprint,
): FileCopyPublication? {
    try {
        return recoverFileCopyPublication(
            NotifyFileReceiver(context),
            file,
            displayName,
            fingerprint,
        )
    } catch (required: FileCopyRecoveryRequired) {
        FileCopyPublications.snapshot(context).records
            .filter { it.matchesSource(file, fingerprint) }
            .forEach { reportFileCopyRecoveryIncident(context, it, required) }
        throw required
    }
}

/**
 * Requires a file-backed target and throws IllegalArgumentException otherwise. The recovered
 * target id becomes the id, file and name, and the uri is cleared.
 */
internal fun recoverCopiedFileTarget(
    context: Context,
    target: RecordingOutputTarget,
    fingerprint: StableOutputFingerprint,
): RecordingOutputTarget? {
    val file = requireNotNull(target.file)
    val publication = recoverCopiedFileRecord(context, file, target.displayName, fingerprint)
        ?: return null
    val targetId = publication.targetId
    return target.copy(
        id = targetId,
        displayName = File(targetId).name,
        file = File(targetId),
        uri = null,
        identity = publication.targetIdentity,
    )
}

/**
 * Skips sources in active use. Retries records still before VERIFIED in phase order, plus every
 * CLAIM_RESTORE record, each inside withSource. A failure is reported and the loop moves on.
 */
internal fun recoverPendingFileCopyPublications(context: Context) {
    for (publication in FileCopyPublications.snapshot(context).records) {
        if (
            publication.sourceId !in FileCopyPublications.activeSources &&
            (publication.phase < FileCopyPhase.VERIFIED ||
                publication.purpose == FileCopyPurpose.CLAIM_RESTORE)
        ) {
            try {
                FileCopyPublications.withSource(File(publication.sourceId)) {
                    recoverFileCopyPublication(
                        NotifyFileReceiver(context),
                        File(publication.sourceId),
                        publication.requestedName,
                        publication.sourceFingerprint(),
                    )
                }
            } catch (e: Exception) {
                reportFileCopyRecoveryIncident(context, publication, e)
            }
        }
    }
}

/**
 * The exception is marked as owned by recovery even when no report follows. The owner must be
 * present or IllegalStateException is thrown. The flag is tested and set under the owner's lock,
 * so only the first caller for a live owner records the incident, outside the lock.
 */
internal fun reportFileCopyRecoveryIncident(
    context: Context,
    publication: FileCopyPublication,
    error: Exception,
) {
    if (error is FileCopyIncidentException) {
        error.incidentOwnedByRecovery = true
    }
    val owner = checkNotNull(publication.recoveryIncidentOwner)
    synchronized(owner) {
        if (owner.reported || owner.retired) return
        owner.reported = true
    }
    RecordingIncidentStore.recordUnexpectedErrorInBackground(
        context,
        "File publication preserved for recovery",
        error,
    )
}

/**
 * NaN, infinities and negative values all become 0.
 */
internal fun sanitizedShuttlePositionSeconds(seconds: Double): Double =
    seconds.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0

/**
 * Non-finite rates become 0; others are clamped to ±4096.
 */
internal fun sanitizedShuttleSourceRate(rate: Float): Float =
    rate.takeIf { it.isFinite() }?.coerceIn(-4096f, 4096f) ?: 0f

/**
 * Subtracts a small floor, scales by 3.6 and raises to 0.28 to lift quiet values. An input of 0.1
 * gives about 0.75, and anything above about 0.278 saturates at 1.
 */
internal fun shapeWaveformMagnitude(magnitude: Float): Float {
    val lifted = (magnitude.coerceIn(0f, 1f) - 8e-5f).coerceAtLeast(0f)
    return (lifted * 3.6f).coerceIn(0f, 1f).pow(0.28f)
}

internal fun shuttleAnchorAfterGrain(
    anchorSeconds: Double,
    grainStartSeconds: Double,
    grainEndSeconds: Double,
    durationSeconds: Double,
    rate: Float,
): Double {
    // A zero rate counts as forward.
    if (rate >= 0f && grainEndSeconds >= durationSeconds) return durationSeconds
    if (rate < 0f && grainStartSeconds <= 0.0) return 0.0
    return anchorSeconds
}

/**
 * Returns 1 for non-finite rates or |rate| ≤ 1, then grows with log2: 2 gives 1.06 and 4096 gives
 * 1.72.
 */
internal fun shuttleAudibleSpeed(rate: Float): Float {
    val speed = if (rate.isFinite()) abs(rate) else 0f
    if (speed <= 1f) return 1f
    return (log2(speed) * 0.06f + 1f).coerceAtMost(3f)
}

internal fun shuttleOverlapFrames(frames: Int, overlapFrames: Int): Int =
    min(overlapFrames.coerceAtLeast(0), frames.coerceAtLeast(0) / 3)

internal fun shuttleSourceGrainSeconds(rate: Float): Double =
    shuttleAudibleSpeed(rate) * 0.024

internal fun shuttleSourceRequiresReanchor(
    anchorSeconds: Double?,
    positionSeconds: Double,
    rate: Float,
): Boolean {
    val anchor = anchorSeconds?.takeIf { it.isFinite() } ?: return false
    // True only past 64 ms ahead in the playback direction; lagging behind never triggers.
    return positionSeconds.isFinite() && rate.isFinite() && rate != 0f &&
        (positionSeconds - anchor) * (if (rate >= 0f) 1.0 else -1.0) > 0.064
}

internal fun shuttleUsesContinuousGrains(rate: Float): Boolean {
    if (!rate.isFinite()) return false
    val audible = shuttleAudibleSpeed(rate).toDouble()
    // Equivalent to ||rate| - audible| ≤ audible / 2, which holds for |rate| from 0.5 up to about
    // 1.55. Rate 0 gives false.
    return abs(abs(rate) - audible) * 0.016 <= audible * 0.008
}

internal fun silenceCalibrationResult(state: SilenceSampleState): SilenceCalibrationResult {
    val sampleRate = state.sampleRate
    val peaks = state.peaks
    // Only a fully successful state is accepted; anything else throws IllegalArgumentException.
    require(
        state.complete && !state.cancelled && !state.tooShort && state.error == null &&
            state.progress == 1f
    )
    require(sampleRate in 7000..192000)
    require(peaks.size == 96)
    require(peaks.all { it.isFinite() })
    // Any peak above -18 rejects the sample. The curve's upper limit is the lesser of 20000 and
    // half the sample rate, so 16000 Hz gives 8000.
    if (peaks.any { it > -18f }) throw SilenceCalibrationTooLoud()
    return SilenceCalibrationResult(
        sampledSilenceCurve(6f, min(20000, sampleRate / 2), peaks),
        sampleRate,
        peaks.toList(),
    )
}

internal fun sparseShuttleWaitExceedsOverlap(
    anchorSeconds: Double?,
    positionSeconds: Double,
    rate: Float,
): Boolean {
    if (anchorSeconds == null) return false
    val direction = if (rate < 0f) -1.0 else 1.0
    val advance = ((positionSeconds - anchorSeconds) * direction).coerceAtLeast(0.0)
    // A null anchor gives false. Example: at rate 0.25 it is true while advance is below 0.004; at
    // rate 1 it is never true.
    return shuttleAudibleSpeed(rate) * 0.008 - advance > abs(rate.toDouble()) * 0.016
}
