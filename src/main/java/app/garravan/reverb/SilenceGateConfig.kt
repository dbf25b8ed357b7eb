/*
 * Holds the gate's enabled flag, its cutoff curve and a clearance value. validate checks the
 * limits the curve editor also keeps, and threshold reads the curve at any frequency.
 */
package app.garravan.reverb

import kotlin.math.log10

data class SilenceGateConfig(
    val enabled: Boolean = false,
    val points: List<SilencePoint> = listOf(
        SilencePoint(20, -50),
        SilencePoint(200, -50),
        SilencePoint(2_000, -50),
        SilencePoint(20_000, -50),
    ),
    val clearanceDb: Float = 6.0f,
) {
    /**
     * Throws IllegalArgumentException at the first rule that fails.
     */
    fun validate() {
        require(clearanceDb.isFinite() && clearanceDb in -6.0f..18.0f)
        require(points.size in 2..16)
        require(points.first().hz == 20 && points.last().hz == 20_000)
        points.forEach { require(it.hz in 20..20_000 && it.db in -96..0) }
        points.zipWithNext().forEach { (a, b) -> require(a.hz < b.hz) }
    }

    /**
     * Interpolates linearly in log frequency between neighbouring points. For example, between 200
     * Hz at -50 dB and 2000 Hz at -30 dB, 632 Hz gives t ≈ 0.5 and about -40 dB. Beyond the ends
     * it returns the end point's dB.
     */
    fun threshold(frequency: Double): Double {
        if (frequency <= points.first().hz) return points.first().db.toDouble()
        for (i in 1 until points.size) {
            val high = points[i]
            if (frequency <= high.hz) {
                val low = points[i - 1]
                if (low.db == high.db) return low.db.toDouble()
                val t = (log10(frequency) - log10(low.hz.toDouble())) /
                    (log10(high.hz.toDouble()) - log10(low.hz.toDouble()))
                return low.db + t * (high.db - low.db)
            }
        }
        return points.last().db.toDouble()
    }
}
