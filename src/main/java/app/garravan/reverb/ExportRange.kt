/*
 * A chosen range of a buffer to save: start and end in seconds on the buffer's timeline, the
 * selection to remember for the next range export of that buffer, and, when the range is longer
 * than the output can hold, the duration it will be cut to (the clamp dialog shows it first).
 */
package app.garravan.reverb

import android.content.Context

data class ExportRange(
    val bufferSlot: ReverbService.BufferSlot,
    val startSeconds: Double,
    val endSeconds: Double,
    val remembered: RememberedRangeExport?,
    val warningDurationSeconds: Float? = null,
) {
    /** Remembers this selection for the buffer once its save has completed. */
    fun completeSave(context: Context) {
        val selection = remembered ?: return
        val (lengthKey, endOffsetKey) = RecorderPreferences.rememberedRangeExportKeys(bufferSlot)
        RecorderPreferences.getRecorderPreferences(context).edit()
            .putLong(lengthKey, selection.selectionLengthMillis)
            .putLong(endOffsetKey, selection.endOffsetMillis)
            .apply()
    }
}
