/*
 * Estimates the velocity along one axis from timed positions. It keeps the last 20 samples in a
 * ring (index is the next slot, historyCount how many are filled) and fits a second-degree
 * polynomial by least squares to those within 100 ms of the newest, stopping at a gap of more
 * than 40 ms; the velocity is the fit's slope at the newest sample, in units per second.
 */
package garravan.ui.input.pointer.util

import kotlin.math.abs

class VelocityTracker1D {
    private val positions = FloatArray(HistorySize)
    private val times = LongArray(HistorySize)
    @JvmField var index = 0
    @JvmField var historyCount = 0

    fun addDataPoint(dataPoint: Float, timeMillis: Long) {
        positions[index] = dataPoint
        times[index] = timeMillis
        index = (index + 1) % HistorySize
        if (historyCount < HistorySize) historyCount++
    }

    /** The velocity, held within ±[maximumVelocity]. */
    fun calculateVelocity(maximumVelocity: Float): Float {
        require(maximumVelocity > 0f) { "maximumVelocity should be a positive value. You specified=$maximumVelocity" }
        return calculateVelocity().coerceIn(-maximumVelocity, maximumVelocity)
    }

    private fun calculateVelocity(): Float {
        if (historyCount < 2) return 0f
        val newest = (index - 1 + HistorySize) % HistorySize
        val x = ArrayList<Double>()
        val y = ArrayList<Double>()
        var previousTime = times[newest]
        for (step in 0 until historyCount) {
            val slot = (newest - step + HistorySize) % HistorySize
            val age = times[newest] - times[slot]
            if (age > HorizonMillis || previousTime - times[slot] > AssumePointerStoppedMillis) break
            previousTime = times[slot]
            // Times relative to the newest sample, in seconds, so the slope at 0 is the velocity.
            x += -age / 1000.0
            y += positions[slot].toDouble()
        }
        if (x.size < 2) return 0f
        return if (x.size == 2) {
            if (x[0] == x[1]) 0f else ((y[0] - y[1]) / (x[0] - x[1])).toFloat()
        } else slopeAtZero(x, y)
    }

    // Least-squares fit of y = a + b x + c x²; b is the slope at x = 0.
    private fun slopeAtZero(x: List<Double>, y: List<Double>): Float {
        val s = DoubleArray(5)
        val t = DoubleArray(3)
        for (i in x.indices) {
            var power = 1.0
            for (k in 0..4) {
                s[k] += power
                if (k < 3) t[k] += power * y[i]
                power *= x[i]
            }
        }
        val m = arrayOf(
            doubleArrayOf(s[0], s[1], s[2]),
            doubleArrayOf(s[1], s[2], s[3]),
            doubleArrayOf(s[2], s[3], s[4]),
        )
        val det = determinant(m)
        if (abs(det) < 1e-12) {
            return if (x.first() == x.last()) 0f else ((y.first() - y.last()) / (x.first() - x.last())).toFloat()
        }
        // Cramer's rule for the middle coefficient.
        val withT = arrayOf(
            doubleArrayOf(m[0][0], t[0], m[0][2]),
            doubleArrayOf(m[1][0], t[1], m[1][2]),
            doubleArrayOf(m[2][0], t[2], m[2][2]),
        )
        return (determinant(withT) / det).toFloat()
    }

    private fun determinant(m: Array<DoubleArray>): Double =
        m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
            m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
            m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])

    private companion object {
        const val HistorySize = 20
        const val HorizonMillis = 100L
        const val AssumePointerStoppedMillis = 40L
    }
}
