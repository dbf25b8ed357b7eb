/*
 * The texts of Home's buffer readout: the buffered time as m:ss (h:mm:ss from an hour on), whole
 * seconds rounded down, and the buffered size in the app's short file-size form.
 */
@file:JvmName("HomeReadoutText")

package app.garravan.reverb.nativeui

import app.garravan.reverb.formatShortFileSize

@Suppress("FunctionName")
internal fun HomeReadoutCacheSeconds(seconds: Float): String {
    val total = seconds.toLong()
    val hours = total / 3600
    val minutes = total / 60 % 60
    val rest = total % 60
    return if (hours > 0) "%d:%02d:%02d".format(hours, minutes, rest) else "%d:%02d".format(minutes, rest)
}

@Suppress("FunctionName")
internal fun HomeReadoutCacheBytes(bytes: Long): String = formatShortFileSize(bytes)
