/*
 * Makes a new recording from a span of an existing WAV or FLAC recording, re-encoded in a chosen
 * export format and FLAC compression level, and returns the new recording's entity.
 * writeConvertedRecordingCopy turns the millisecond window into frames and checks it against the
 * export frame limit. It then creates a tracked staging target and streams the source PCM through
 * a local consume step into the writer. Afterwards it verifies the output, confirms the source is
 * unchanged, records a recovery marker, finalizes the target and clears the marker. All reading
 * and writing happen inside the channel identity guard, and its uriIdentity check runs only after
 * writing.
 */
package app.garravan.reverb

import android.content.Context
import java.io.IOException
import java.nio.ByteBuffer
import java.security.MessageDigest

/**
 * Fails with IllegalArgumentException on an invalid compression level or window, and with
 * IOException on a blank file identity. onProgress runs before the target is created, on every
 * consumed chunk, after writing, during verify and before finalizing. beforeFinalize runs after
 * the identity check and before the recovery marker is written.
 */
internal fun writeConvertedRecordingCopy(
    context: Context,
    entity: RecordingEntity,
    format: ExportFormat,
    compression: Int,
    startMillis: Long = 0L,
    endMillis: Long? = null,
    suffix: String = " recompressed",
    onProgress: () -> Unit = {},
    beforeFinalize: () -> Unit = {},
): RecordingEntity {
    require(validFlacCompression(compression))
    require(startMillis >= 0L && (endMillis == null || endMillis > startMillis))
    if (entity.fileIdentity.isBlank()) {
        throwIOException("Recording identity is unavailable")
    }
    return withRecordingWavChannelIdentityGuard(
        context,
        entity,
        RecordingReadCleanup.Propagate,
    ) { source, uriIdentity ->
        val sourceIsFlac = source.channelHasFlac()
        // The layout comes from the FLAC stream info or from the WAV header, depending on what the
        // channel holds.
        val sourceLayout = if (sourceIsFlac) source.readFlacInfo().pcmLayout else source.readWavPcmLayout()
        val sourceSampleRate = sourceLayout.sampleRate
        val sourceSampleFormat = sourceLayout.sampleFormat
        // A float source cannot be copied to FLAC because FLAC output is always written as PCM_16,
        // as the next lines show.
        if (format == ExportFormat.FLAC && sourceSampleFormat == PcmSampleFormat.PCM_FLOAT) {
            throwIOException(context.getString(R.string.flac_float_recompression_unsupported))
        }
        val flacCodec = format == ExportFormat.FLAC
        val codec = ExportCodec.PCM_16
        // Only FLAC forces 16-bit output; any other format keeps the source's sample format.
        val targetSampleFormat = if (flacCodec) PcmSampleFormat.PCM_16 else sourceSampleFormat
        val maxFrames = RecorderPreferences.exportFrameLimit(
            sampleRate = sourceSampleRate,
            channelCount = sourceLayout.channelCount,
            codec = codec,
            format = format,
            sampleFormat = targetSampleFormat,
        )
        require(startMillis >= 0L && (endMillis == null || endMillis > startMillis))
        require(sourceSampleRate > 0 && sourceLayout.frameCount > 0L && maxFrames >= 0L)
        // Example: startMillis 1500 at 48000 Hz gives frame 72000, clamped into [0, frameCount -
        // 1]. The end is clamped into [start + 1, frameCount], so the window always holds at least
        // one frame, and a null end runs to the last frame.
        val requestedStart = (startMillis * sourceSampleRate.toDouble() / 1000.0).toLong()
            .coerceIn(0L, sourceLayout.frameCount - 1L)
        val requestedEnd = endMillis?.let {
            (it * sourceSampleRate.toDouble() / 1000.0).toLong()
                .coerceIn(requestedStart + 1L, sourceLayout.frameCount)
        } ?: sourceLayout.frameCount
        val totalFrames = requestedEnd - requestedStart
        require(sourceSampleRate > 0 && sourceLayout.frameCount > 0L && maxFrames >= 0L)
        require(requestedStart >= 0L && totalFrames > 0L && requestedStart <= sourceLayout.frameCount - totalFrames)
        if (totalFrames > maxFrames) {
            // The exception carries the limit in milliseconds; for example, 480000 frames at 48000
            // Hz gives 10000 ms.
            throw RecordingOutputCapacityException(format, maxFrames * 1000L / sourceSampleRate)
        }
        onProgress()
        // Drops only the last extension, so "take.1.wav" becomes "take.1", and a name without a
        // dot is kept whole.
        val baseName = entity.displayName.substringBeforeLast('.', missingDelimiterValue = entity.displayName)
        val extension = ".${format.extension}"
        val target = createOutputTargetInDirectory(
            context,
            RecorderPreferences.currentExportDirectoryUri(context),
            generatedRecordingDisplayName(
                baseName = baseName,
                suffix = suffix,
                extension = extension,
                multipleProcesses = true,
            ),
            format.outputMimeType,
            recordingTimestampWithOffset(
                timestampMillis = entity.startedAtMillis,
                offsetMillis = requestedStart * 1000L / sourceSampleRate,
            ),
            StagingOutputKind.EXPORT_TRACKED,
        ) {}
        val outputId = target.id
        val writer = createRecordingAudioWriter(
            context = context,
            target = target,
            format = format,
            sampleRate = sourceLayout.sampleRate,
            channelCount = sourceLayout.channelCount,
            sampleFormat = targetSampleFormat,
            flacCompressionLevel = compression,
        )
        writer.use {
            var floatTmp: ByteArray? = null
            // Widens unsigned 8-bit samples to 16-bit when the target needs PCM_16.
            fun consume(src: ByteArray, off: Int, len: Int) {
                onProgress()
                if (targetSampleFormat == PcmSampleFormat.PCM_16 && sourceLayout.sampleFormat == PcmSampleFormat.PCM_8) {
                    // The buffer is reused across calls and reallocated only when a longer chunk
                    // arrives.
                    val converted = floatTmp?.takeIf { it.size >= len * 2 } ?: ByteArray(len * 2).also {
                        floatTmp = it
                    }
                    repeat(len) { index ->
                        converted[index * 2 + 1] = ((src[off + index].toInt() and 0xff) - 128).toByte()
                    }
                    writer.write(converted, 0, len * 2)
                } else {
                    writer.write(src, off, len)
                }
            }

            if (!sourceIsFlac) {
                // Read about 128 KiB of frames per chunk.
                val framesPerChunk = minOf(
                    totalFrames,
                    maxOf(1, 131072 / sourceLayout.frameBytes).toLong(),
                ).toInt()
                val chunk = ByteArray(sourceLayout.frameBytes * framesPerChunk)
                val chunkBuf = ByteBuffer.wrap(chunk)
                var copied = 0L
                while (copied < totalFrames) {
                    val framesToRead = minOf(framesPerChunk.toLong(), totalFrames - copied).toInt()
                    // Every chunk is read at an absolute offset from the data start, so the reads
                    // do not depend on the channel's current position.
                    val filePos = sourceLayout.dataOffsetBytes + (requestedStart + copied) * sourceLayout.frameBytes
                    source.requireReadAt(filePos, chunkBuf, framesToRead * sourceLayout.frameBytes)
                    consume(chunk, 0, framesToRead * sourceLayout.frameBytes)
                    copied += framesToRead
                }
            } else {
                FlacPcmDecoder(source, RecordingReadCleanup.Propagate).use { decoder ->
                    val flacInfo = decoder.info
                    // The stored MD5 covers the whole decoded stream, so it is checked only when
                    // the entire recording is copied. The digest is taken over decoded samples
                    // before any 8-bit widening.
                    val md5 = if (requestedStart == 0L && totalFrames == flacInfo.frameCount) {
                        MessageDigest.getInstance("MD5")
                    } else {
                        null
                    }
                    decoder.readFrames(requestedStart, totalFrames) { samples, offset, length ->
                        md5?.update(samples, offset, length)
                        consume(samples, offset, length)
                    }
                    if (md5 != null) {
                        val expectedMd5 = flacInfo.md5
                        val actualMd5 = md5.digest()
                        // An all-zero stored checksum means the stream carries none.
                        if (!expectedMd5.all { it == 0.toByte() } && !expectedMd5.contentEquals(actualMd5)) {
                            throw IOException("Original FLAC audio checksum does not match")
                        }
                    }
                }
            }
            onProgress()
        }
        // Runs after use has closed the writer. The fingerprint it returns is what the staging
        // marker and finalize rely on.
        val verifiedFingerprint = writer.verify(context, onProgress)
        // Checked after the full read, so a source replaced while it was being copied fails the
        // copy before anything is published.
        if (!uriIdentity()) {
            throwIOException("Original recording changed during recompression")
        }
        onProgress()
        beforeFinalize()
        // The marker is recorded before finalizing, so an interrupted finalize leaves a record of
        // the verified output.
        requireVerifiedOutputRecoveryMarker(
            putVerifiedExportStaging(context, target, verifiedFingerprint),
            outputId,
        )
        val outputTarget = finalizeOutputTarget(context, target, verifiedFingerprint)
        // The marker is cleared only after finalizeOutputTarget has returned.
        removeVerifiedExportStaging(
            context = context,
            storageType = target.storageType,
            uri = outputId,
            fingerprint = verifiedFingerprint,
        )
        // The size comes from the bytes the writer produced. The duration comes from the frame
        // count, truncated to whole milliseconds.
        val encodedBytes = writer.totalFileBytesWritten
        buildRecordingEntity(
            context = context,
            outputTarget = outputTarget,
            durationMillis = totalFrames * 1000L / sourceLayout.sampleRate,
            codecSummary = buildCodecSummary(
                context = context,
                format = format,
                sampleRate = sourceLayout.sampleRate,
                channelCount = sourceLayout.channelCount,
                sampleFormat = targetSampleFormat,
                flacCompressionLevel = compression,
            ),
            fileSizeBytes = encodedBytes,
        )
    }
}

/**
 * The name of a generated copy: the base, the suffix and the extension, cleaned as a saved
 * recording's name is. A name already taken, possibly by another process at the same moment
 * (multipleProcesses), is left to the store, which makes the published name unique.
 */
internal fun generatedRecordingDisplayName(
    baseName: String,
    suffix: String,
    extension: String,
    multipleProcesses: Boolean,
): String = normalizeFileRecordingDisplayName(baseName + suffix + extension)

/**
 * Returning Nothing lets the compiler treat each call as ending the current path.
 */
private fun throwIOException(message: String): Nothing = throw IOException(message)

/** A verified output is finalized only once its recovery marker is recorded. */
private fun requireVerifiedOutputRecoveryMarker(recorded: Boolean, outputId: Any?) {
    // Throws so that finalizing never proceeds without a recorded marker.
    if (!recorded) throw IOException("Recovery marker for $outputId could not be recorded")
}
