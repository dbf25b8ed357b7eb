/*
 * The fling curve of Android's scrollers: a spline with start tension 0.5, end tension 1.0 and
 * inflexion 0.35, sampled at 100 points. distanceCoefficient maps a time fraction of the fling
 * to the fraction of its distance covered; velocityCoefficient is the slope there.
 */
package garravan.ui.animation

object AndroidFlingSpline {
    private const val Samples = 100
    private const val StartTension = 0.5f
    private const val EndTension = 1.0f
    private const val Inflexion = 0.35f
    private const val P1 = StartTension * Inflexion
    private const val P2 = 1.0f - EndTension * (1.0f - Inflexion)

    private val positions = FloatArray(Samples + 1)

    init {
        // For each sample time fraction, bisect the spline parameter whose time matches it, then
        // read the distance at that parameter.
        var xMin = 0f
        for (i in 0 until Samples) {
            val alpha = i.toFloat() / Samples
            var xMax = 1f
            var x: Float
            var coef: Float
            while (true) {
                x = xMin + (xMax - xMin) / 2f
                coef = 3f * x * (1f - x)
                val tx = coef * ((1f - x) * P1 + x * P2) + x * x * x
                if (kotlin.math.abs(tx - alpha) < 1e-5f) break
                if (tx > alpha) xMax = x else xMin = x
            }
            positions[i] = coef * ((1f - x) * StartTension + x) + x * x * x
        }
        positions[Samples] = 1f
    }

    private fun segment(time: Float): Pair<Float, Float> {
        val index = (Samples * time).toInt()
        if (index >= Samples) return 1f to 0f
        val tInf = index.toFloat() / Samples
        val tSup = (index + 1).toFloat() / Samples
        val dInf = positions[index]
        val slope = (positions[index + 1] - dInf) / (tSup - tInf)
        return (dInf + (time - tInf) * slope) to slope
    }

    fun distanceCoefficient(time: Float): Float = segment(time).first

    fun velocityCoefficient(time: Float): Float = segment(time).second
}
