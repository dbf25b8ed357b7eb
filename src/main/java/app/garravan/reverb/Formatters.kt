/*
 * Short texts that the screens show for sizes, timers, saved durations and start times: file
 * sizes in decimal units with one decimal below 100, timers and durations as M:SS or H:MM:SS,
 * and start times as the locale's abbreviated date and time.
 */
package app.garravan.reverb

import android.content.Context
import android.text.format.DateUtils
import garravan.ui.common.DropdownGroupKt
import java.text.DecimalFormat

/** One DecimalFormat per thread, since DecimalFormat is not thread-safe. */
@JvmField
internal val sizeFormatter: ThreadLocal<DecimalFormat> = object : ThreadLocal<DecimalFormat>() {
    override fun initialValue(): DecimalFormat = DecimalFormat("0.#")
}

/** For example 950 gives "950 B", 1_530_000 gives "1.5 MB" and 153_000_000 gives "153 MB". */
fun formatShortFileSize(bytes: Long): String {
    val units = arrayOf("B", "kB", "MB", "GB", "TB")
    var value = bytes.coerceAtLeast(0L).toDouble()
    var unit = 0
    while (value >= 1000.0 && unit < units.size - 1) {
        value /= 1000.0
        unit++
    }
    val number = if (unit == 0 || value >= 100.0) Math.round(value).toString() else sizeFormatter.get()!!.format(value)
    return "$number ${units[unit]}"
}

/** Whole seconds as M:SS or H:MM:SS; the fraction is dropped and negatives count as zero. */
fun formatShortTimer(seconds: Float): String =
    DropdownGroupKt.formatDurationInput(seconds.coerceAtLeast(0f).toLong())

/** The saved length of a recording, as M:SS or H:MM:SS; the context is the screen's. */
@Suppress("UNUSED_PARAMETER")
fun formatSavedRecordingDuration(context: Context, durationMillis: Long): String =
    DateUtils.formatElapsedTime(durationMillis.coerceAtLeast(0L) / 1000L)

/** When a recording started, as the locale's abbreviated date and time. */
fun formatRecordingStartTimestamp(context: Context, startedAtMillis: Long): String =
    DateUtils.formatDateTime(
        context,
        startedAtMillis,
        DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME or DateUtils.FORMAT_ABBREV_MONTH,
    )
