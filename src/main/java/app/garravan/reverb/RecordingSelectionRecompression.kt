/*
 * Exports a time range of a recording as a new file, run as a function of an open FileChannel and
 * a checkpoint callback. It reads the source layout as FLAC or WAV and picks the target sample
 * format. It then turns the millisecond range into a start frame and a frame count, checks them
 * against the export frame limit, and builds a conversion plan. Last, it writes a verified copy
 * under a derived name and timestamp. When that write finishes, the checkpoint runs before
 * `onComplete`.
 */
package app.garravan.reverb

import android.content.Context

import java.nio.channels.FileChannel

class RecordingSelectionRecompression(
    @JvmField val exportFormat: ExportFormat,
    @JvmField val context: Context,
    @JvmField val startMillis: Long,
    @JvmField val endMillis: Long?,
    @JvmField val onStart: () -> Unit,
    @JvmField val recording: RecordingEntity,
    @JvmField val nameSuffix: String,
    @JvmField val requestedFlags: Int,
    @JvmField val onComplete: () -> Unit,
) : (FileChannel, () -> Unit) -> Any? {
    override fun invoke(channel: FileChannel, checkpoint: () -> Unit): Any? {
        // The container type decides which reader supplies the PCM layout, and it is passed on so
        // the writer decodes the source the same way.
        val flac = channel.channelHasFlac()
        val format = if (flac) {
            readFlacInfo(channel).pcmLayout
        } else {
            readWavPcmLayout(channel)
        }
        val sampleFormat = format.sampleFormat
        val sampleRate = format.sampleRate
        // FLAC output is always 16-bit PCM, while other formats keep the source sample format. A
        // float source exported to FLAC is refused with a localized message.
        val targetSampleFormat = if (exportFormat == ExportFormat.FLAC) {
            PcmSampleFormat.PCM_16
        } else {
            sampleFormat
        }
        if (exportFormat == ExportFormat.FLAC &&
            sampleFormat == PcmSampleFormat.PCM_FLOAT
        ) {
            error(context.getString(R.string.flac_float_recompression_unsupported))
        }
        // The frame cap is derived from the source rate, the channel count, the export format and
        // the target sample format.
        val maximumExportFrames = exportFrameLimit(
            sampleRate = sampleRate,
            channelCount = format.channelCount,
            sourceCodec = ExportCodec.PCM_16,
            format = exportFormat,
            targetSampleFormat = targetSampleFormat,
        )
        require(startMillis >= 0L && (endMillis == null || endMillis > startMillis))
        require(
            sampleRate > 0 &&
                format.frameCount > 0L &&
                maximumExportFrames >= 0L,
        )
        // The start is floored and clamped into [0, frameCount-1]. `endFrame` holds a length: the
        // floored end is clamped into [start+1, frameCount], or it is the file end when
        // `endMillis` is null, minus the start. Example: frameCount 480000 with a start at frame
        // 48000 and no end gives 432000.
        val startFrame = recordingFrameAtMillis(startMillis, sampleRate, RecordingFrameRounding.FLOOR)
            .coerceIn(0L, format.frameCount - 1L)
        val endFrame = (endMillis?.let {
            recordingFrameAtMillis(it, sampleRate, RecordingFrameRounding.FLOOR)
                .coerceIn(startFrame + 1L, format.frameCount)
        } ?: format.frameCount) - startFrame
        require(
            sampleRate > 0 &&
                format.frameCount > 0L &&
                maximumExportFrames >= 0L,
        )
        require(
            startFrame >= 0L &&
                endFrame > 0L &&
                startFrame <= format.frameCount - endFrame,
        )
        // An overlong range reports the cap as a duration. Example: a cap of 96000 frames at 48000
        // Hz gives 2000 ms.
        if (endFrame > maximumExportFrames) {
            throw RecordingOutputCapacityException(
                format = exportFormat,
                maximumDurationMillis = maximumExportFrames * 1_000L / sampleRate,
            )
        }
        val plan = RecordingConversionPlan(
            sourceStartFrame = startFrame,
            outputFrameCount = endFrame,
            targetSampleFormat = if (exportFormat == ExportFormat.FLAC) {
                PcmSampleFormat.PCM_16
            } else {
                sampleFormat
            },
        )
        // `onStart` runs here before writing and is also handed to the writer.
        onStart.invoke()
        val extension = ".${exportFormat.extension}"
        // The name drops only the last extension of the source name and keeps the whole name when
        // it has no dot; the suffix and new extension follow. The capture time is shifted by the
        // start offset, for example 48000 frames at 48000 Hz adds 1000 ms.
        return writeVerifiedRecordingFrameCopy(
            context = context,
            channel = channel,
            layout = format,
            flac = flac,
            plan = plan,
            displayName = generatedRecordingDisplayName(
                recording.displayName.substringBeforeLast('.', recording.displayName),
                nameSuffix,
                extension,
                true,
            ),
            capturedAtMillis = recordingTimestampWithOffset(
                recording.startedAtMillis,
                startFrame * 1_000L / sampleRate,
            ),
            format = exportFormat,
            requestedFlags = requestedFlags,
            onStart = onStart,
            onFinished = {
                checkpoint()
                onComplete()
            },
        )
    }
}
