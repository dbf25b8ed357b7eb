/*
 * CAM16 viewing conditions: the standard frame is a D65 white, an adapting luminance of
 * 200/pi times the luminance of L* 50, a mid-grey (L* 50) background and an average surround,
 * without discounting the illuminant. The fields are the model's derived constants.
 */
package garravan.ui.graphics.hct

import kotlin.math.cbrt
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Holds the CAM16 constants that make derives; ncb gets the same value as nbb, and nc holds f.
 */
class Frame private constructor(
    @JvmField val n: Float,
    @JvmField val aw: Float,
    @JvmField val nbb: Float,
    @JvmField val ncb: Float,
    @JvmField val c: Float,
    @JvmField val nc: Float,
    @JvmField val rgbD: FloatArray,
    @JvmField val fl: Float,
    @JvmField val flRoot: Float,
    @JvmField val z: Float,
) {
    companion object {
        /**
         * With D65, L* 50 and surround 2, the adapting luminance is 200/π × 18.42 / 100 ≈ 11.73.
         */
        @JvmField
        val Default: Frame = make(
            CamUtils.WHITE_POINT_D65,
            (200.0 / Math.PI * CamUtils.yFromLstar(50.0) / 100.0).toFloat(),
            50f,
            2f,
            false,
        )

        fun make(whitePoint: FloatArray, adaptingLuminance: Float, backgroundLstar: Float, surround: Float, discountingIlluminant: Boolean): Frame {
            val m = CamUtils.XYZ_TO_CAM16RGB
            // Each of these lines converts the white point into CAM16 cone responses, one matrix
            // row per channel.
            val rW = whitePoint[0] * m[0][0] + whitePoint[1] * m[0][1] + whitePoint[2] * m[0][2]
            val gW = whitePoint[0] * m[1][0] + whitePoint[1] * m[1][1] + whitePoint[2] * m[1][2]
            val bW = whitePoint[0] * m[2][0] + whitePoint[1] * m[2][1] + whitePoint[2] * m[2][2]
            // Surround 2 gives f = 1.0, so c takes the upper branch: 0.59 + 0.1 × 1 = 0.69.
            val f = 0.8 + surround / 10.0
            val c = if (f >= 0.9) 0.59 + (0.69 - 0.59) * ((f - 0.9) * 10.0) else 0.525 + (0.59 - 0.525) * ((f - 0.8) * 10.0)
            val la = adaptingLuminance.toDouble()
            // Gives the degree of adaptation, held within 0..1; discounting the illuminant forces
            // it to 1.
            val d = (if (discountingIlluminant) 1.0 else f * (1.0 - 1.0 / 3.6 * exp((-la - 42.0) / 92.0))).coerceIn(0.0, 1.0)
            // At d = 1, each factor times its white response gives 100; at d = 0, every factor is
            // 1.
            val rgbD = doubleArrayOf(d * (100.0 / rW) + 1.0 - d, d * (100.0 / gW) + 1.0 - d, d * (100.0 / bW) + 1.0 - d)
            val k = 1.0 / (5.0 * la + 1.0)
            val k4 = k * k * k * k
            val k4F = 1.0 - k4
            // Derives the luminance adaptation factor FL from the adapting luminance through k.
            val fl = k4 * la + 0.1 * k4F * k4F * cbrt(5.0 * la)
            // Divides the background's Y by the white's Y; with L* 50 and a white Y of 100, n ≈
            // 0.1842 and z ≈ 1.909.
            val n = CamUtils.yFromLstar(backgroundLstar.toDouble()) / whitePoint[1]
            val z = 1.48 + sqrt(n)
            val nbb = 0.725 / n.pow(0.2)
            val factors = doubleArrayOf(rW, gW, bW).mapIndexed { i, w -> (fl * rgbD[i] * w / 100.0).pow(0.42) }
            val rgbA = factors.map { 400.0 * it / (it + 27.13) }
            // Gives the achromatic response of the white, built from its adapted channel
            // responses.
            val aw = (2.0 * rgbA[0] + rgbA[1] + 0.05 * rgbA[2]) * nbb
            return Frame(
                n.toFloat(), aw.toFloat(), nbb.toFloat(), nbb.toFloat(), c.toFloat(), f.toFloat(),
                FloatArray(3) { rgbD[it].toFloat() }, fl.toFloat(), fl.pow(0.25).toFloat(), z.toFloat(),
            )
        }
    }
}
