/*
 * A chosen range of a buffer to save: start and end in seconds on the buffer's timeline, the
 * buffer whose selection is remembered for its next range export, and, when the range is longer
 * than the output can hold, the duration it will be cut to (the clamp dialog shows it first).
 */
package app.garravan.reverb

import android.content.Context

data class ExportRange(
    val startSeconds: Double,
    val endSeconds: Double,
    val warningDurationSeconds: Float? = null,
    /** The buffer and its length at save time, from which the selection is remembered. */
    val memory: ExportRangeMemory? = null,
) {
    /** Remembers this selection for the buffer once its save has completed. */
    fun completeSave(context: Context) {
        val memory = memory ?: return
        val (lengthKey, endOffsetKey) = RecorderPreferences.rememberedRangeExportKeys(memory.bufferSlot)
        RecorderPreferences.getRecorderPreferences(context).edit()
            .putLong(lengthKey, ((endSeconds - startSeconds) * 1_000.0).toLong())
            .putLong(endOffsetKey, ((memory.availableSeconds - endSeconds).coerceAtLeast(0.0) * 1_000.0).toLong())
            .apply()
    }
}

/**
 * The range from start to end within a buffer of durationSeconds. When it is longer than config's
 * output can hold, its start is moved up so the newest audio is kept, and the cut duration is
 * carried as the warning for the clamp dialog.
 */
internal fun buildCustomExportRange(
    durationSeconds: Double,
    startSeconds: Float,
    endSeconds: Float,
    config: ExportUiConfig,
): ExportRange {
    val end = endSeconds.toDouble().coerceIn(0.0, durationSeconds)
    val start = startSeconds.toDouble().coerceIn(0.0, end)
    val limit = RecorderPreferences.exportDurationLimitExactSeconds(
        config.sampleRate,
        config.channelCount,
        config.codec,
        config.format,
        config.sampleFormat,
    )
    if (end - start <= limit) return ExportRange(start, end)
    return ExportRange(end - limit, end, limit.toFloat())
}
