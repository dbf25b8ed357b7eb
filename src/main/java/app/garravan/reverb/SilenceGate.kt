/*
 * Builds, serializes and parses silence-gate curves defined at eleven fixed frequencies on a
 * logarithmic 20 Hz to 20 kHz axis. sampledSilenceCurve turns 96 measured levels into curve
 * points. encodeSilenceGate and decodeSilenceGate convert a SilenceGateConfig to and from a
 * semicolon-separated string, and the two fraction helpers map between hertz and positions on that
 * axis.
 */
package app.garravan.reverb

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal val silenceCurveFrequencies = listOf(20, 40, 80, 160, 315, 630, 1250, 2500, 5000, 10000, 20000)
internal val equalLevelSilenceCurve = silenceCurveFrequencies.map { SilencePoint(it, 0) }

/**
 * Each point takes the loudest level in the window from the previous to the next curve frequency,
 * with the upper edge capped at maximumFrequencyHz; for 20 Hz the window runs from index 0 to
 * ceil(0.1003 × 95) = 10. A point whose lower neighbour lies above the cap uses -56 dB instead.
 * Clearance is then added and the sum clamped to -96..-6, so a level of -2 with clearance 6 gives
 * -6.
 */
internal fun sampledSilenceCurve(
    clearanceDb: Float,
    maximumFrequencyHz: Int,
    levels: List<Float>,
): List<SilencePoint> {
    require(clearanceDb.isFinite() && clearanceDb in -6f..18f)
    require(levels.size == 96 && levels.all { it.isFinite() })
    require(maximumFrequencyHz in 20..20_000)
    return silenceCurveFrequencies.mapIndexed { index, hz ->
        val lowerHz = silenceCurveFrequencies[maxOf(0, index - 1)]
        val upperHz = silenceCurveFrequencies[minOf(silenceCurveFrequencies.lastIndex, index + 1)]
        val start = floor(silenceFrequencyFraction(lowerHz.toDouble()) * (levels.lastIndex)).toInt()
        val end = ceil(silenceFrequencyFraction(min(upperHz, maximumFrequencyHz).toDouble()) * levels.lastIndex).toInt()
        // Loudest level between the neighbouring curve frequencies.
        val levelFloorDb = if (lowerHz <= maximumFrequencyHz && start <= end) {
            (start..end).map { levels[it] }.maxOrNull()!!
        } else -56f
        SilencePoint(hz, (levelFloorDb + clearanceDb).roundToInt().coerceIn(-96, -6))
    }
}

internal fun encodeSilenceGate(config: SilenceGateConfig): String {
    config.validate()
    // The fields are version 2, the enabled flag, hz:db pairs and the clearance, which is the
    // layout decodeSilenceGate reads.
    return listOf("2", if (config.enabled) "1" else "0", config.points.joinToString(",") { "${it.hz}:${it.db}" }, config.clearanceDb.toString()).joinToString(";")
}

/**
 * Version 1 strings have no clearance field and decode with 6 dB. Malformed numbers throw from
 * toInt or toFloat before validate runs.
 */
internal fun decodeSilenceGate(raw: String?): SilenceGateConfig {
    if (raw == null) return SilenceGateConfig()
    require(raw.length <= 512) { "Silence curve is too large" }
    val fields = raw.split(';')
    require(
        ((fields.size == 3 && fields[0] == "1") || (fields.size == 4 && fields[0] == "2")) &&
            fields[1] in listOf("0", "1"),
    )
    val points = fields[2].split(',').map { item ->
        val parts = item.split(':')
        require(parts.size == 2)
        SilencePoint(
            (parts[0]).toInt(),
            (parts[1]).toInt(),
        )
    }
    val clearance = if (fields[0] == "2") {
        fields[3].toFloat()
    } else 6f
    val config = SilenceGateConfig(fields[1] == "1", points, clearance)
    config.validate()
    return config
}

/**
 * 20 Hz maps to 0, 20 kHz maps to 1, and about 632 Hz maps to 0.5; silenceFrequencyAt is the
 * inverse mapping.
 */
internal fun silenceFrequencyFraction(hz: Double): Double =
    (log10(hz.coerceIn(20.0, 20_000.0) / 20.0) / 3.0).coerceIn(0.0, 1.0)

internal fun silenceFrequencyAt(fraction: Double): Int =
    (20.0 * 10.0.pow(fraction.coerceIn(0.0, 1.0) * 3.0)).roundToInt().coerceIn(20, 20_000)
