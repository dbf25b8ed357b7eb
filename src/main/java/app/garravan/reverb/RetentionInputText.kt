/*
 * Text forms of the retention fields in Settings: time as H:MM:SS, M:SS or plain seconds, and size
 * as MiB with up to two decimals. The parsers return null for text that is not such a value.
 */
package app.garravan.reverb

import garravan.ui.common.DropdownGroupKt
import java.math.BigDecimal
import java.math.RoundingMode

fun formatRetentionTimeInput(seconds: Int): String = DropdownGroupKt.formatDurationInput(seconds.toLong())

/** For example 1572864 bytes gives "1.5" and 0 gives "0". */
fun formatRetentionSizeBytes(bytes: Long): String =
    BigDecimal(bytes.coerceAtLeast(0L)).divide(BigDecimal(1048576), 2, RoundingMode.HALF_UP)
        .stripTrailingZeros().toPlainString()

/** "1:02:05" gives 3725, "12:34" gives 754 and "90" gives 90; parts after the first must be below 60. */
fun parseRetentionTimeSeconds(text: String): Int? {
    val parts = text.trim().split(':')
    if (parts.size > 3 || parts.any { it.isEmpty() || !it.all(Char::isDigit) }) return null
    var total = 0L
    parts.forEachIndexed { index, part ->
        val value = part.toLongOrNull() ?: return null
        if (index > 0 && value >= 60) return null
        total = total * 60 + value
        if (total > Int.MAX_VALUE) return null
    }
    return total.toInt()
}

/** The MiB amount of text, which may use a dot or a comma for decimals; null when not a number. */
fun parseRetentionSizeMib(text: String): Double? =
    text.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() }
