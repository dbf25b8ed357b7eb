/*
 * Colour appearance helpers for the theme's tones (CAM16 under the standard Frame, on a 0..100
 * linear sRGB scale): sRGB transfer curves, the CAM16 chromatic adaptation and its inverse, the
 * hue angle of a linear RGB colour, and the planes between adjacent 8-bit sRGB codes that the
 * tone solver bisects on. The matrices are the standard sRGB/XYZ and CAM16 ones; the scaled
 * discount matrix folds in the standard frame's adaptation.
 */
package garravan.ui.graphics.hct

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign

object CamUtils {
    @JvmField
    val WHITE_POINT_D65 = floatArrayOf(95.047f, 100.0f, 108.883f)

    @JvmField
    val SRGB_TO_XYZ = arrayOf(
        doubleArrayOf(0.41233895, 0.35762064, 0.18051042),
        doubleArrayOf(0.2126, 0.7152, 0.0722),
        doubleArrayOf(0.01932141, 0.11916382, 0.95034478),
    )

    @JvmField
    val XYZ_TO_SRGB: Array<DoubleArray> = invert(SRGB_TO_XYZ)

    @JvmField
    val Y_FROM_LINRGB = doubleArrayOf(0.2126, 0.7152, 0.0722)

    /** CAM16's XYZ to cone-like RGB matrix. */
    @JvmField
    val XYZ_TO_CAM16RGB = arrayOf(
        doubleArrayOf(0.401288, 0.650173, -0.051461),
        doubleArrayOf(-0.250268, 1.204414, 0.045854),
        doubleArrayOf(-0.002079, 0.048952, 0.953127),
    )

    /** Linear sRGB (0..100) to cone responses scaled by the standard frame's D and FL. */
    @JvmField
    val SCALED_DISCOUNT_FROM_LINRGB: Array<DoubleArray> = run {
        // Built here rather than read from Frame.Default, so either class may initialize first.
        val frame = Frame.make(WHITE_POINT_D65, (200.0 / Math.PI * yFromLstar(50.0) / 100.0).toFloat(), 50f, 2f, false)
        val cone = multiply(XYZ_TO_CAM16RGB, SRGB_TO_XYZ)
        Array(3) { row -> DoubleArray(3) { col -> cone[row][col] * frame.rgbD[row] * frame.fl / 100.0 } }
    }

    @JvmField
    val LINRGB_FROM_SCALED_DISCOUNT: Array<DoubleArray> = invert(SCALED_DISCOUNT_FROM_LINRGB)

    /** Linear values (0..100) of the midpoints between adjacent 8-bit sRGB codes. */
    @JvmField
    val CRITICAL_PLANES = criticalPlanes()

    // Built in a function: the same array built inline in the static initializer fails bytecode
    // verification (a compiler bug).
    private fun criticalPlanes() = DoubleArray(255) { linearized((it + 0.5) / 255.0) }

    /** A 0..1 sRGB component to linear 0..100. */
    @JvmStatic
    fun linearized(component: Double): Double =
        (if (component <= 0.040449936) component / 12.92 else ((component + 0.055) / 1.055).pow(2.4)) * 100.0

    /** A linear 0..100 component to an unrounded 0..255 sRGB value. */
    @JvmStatic
    fun trueDelinearized(rgbComponent: Double): Double {
        val normalized = rgbComponent / 100.0
        val delinearized = if (normalized <= 0.0031308) normalized * 12.92 else 1.055 * normalized.pow(1.0 / 2.4) - 0.055
        return delinearized * 255.0
    }

    /** A linear 0..100 component to an 8-bit sRGB value. */
    @JvmStatic
    fun delinearized(rgbComponent: Double): Int = trueDelinearized(rgbComponent).roundToInt().coerceIn(0, 255)

    @JvmStatic
    fun yFromLstar(lstar: Double): Double =
        if (lstar > 8.0) ((lstar + 16.0) / 116.0).pow(3.0) * 100.0 else lstar / 903.2962962962963 * 100.0

    @JvmStatic
    fun isBounded(x: Double): Boolean = x in 0.0..100.0

    @JvmStatic
    fun chromaticAdaptation(component: Double): Double {
        val af = abs(component).pow(0.42)
        return sign(component) * 400.0 * af / (af + 27.13)
    }

    @JvmStatic
    fun inverseChromaticAdaptation(adapted: Double): Double {
        val adaptedAbs = abs(adapted)
        val base = maxOf(0.0, 27.13 * adaptedAbs / (400.0 - adaptedAbs))
        return sign(adapted) * base.pow(1.0 / 0.42)
    }

    /** CAM16 hue angle, in radians, of a linear 0..100 RGB colour. */
    @JvmStatic
    fun hueOf(linrgb: DoubleArray): Double {
        val m = SCALED_DISCOUNT_FROM_LINRGB
        val (r, g, b) = DoubleArray(3) { row ->
            chromaticAdaptation(m[row][0] * linrgb[0] + m[row][1] * linrgb[1] + m[row][2] * linrgb[2])
        }
        val a = (11.0 * r - 12.0 * g + b) / 11.0
        val bb = (r + g - 2.0 * b) / 9.0
        return atan2(bb, a)
    }

    @JvmStatic
    fun sanitizeRadians(angle: Double): Double = (angle + Math.PI * 8) % (Math.PI * 2)

    /** True when b lies strictly between a and c going counterclockwise. */
    @JvmStatic
    fun areInCyclicOrder(a: Double, b: Double, c: Double): Boolean = sanitizeRadians(b - a) < sanitizeRadians(c - a)

    private fun multiply(a: Array<DoubleArray>, b: Array<DoubleArray>) =
        Array(3) { r -> DoubleArray(3) { c -> (0..2).sumOf { a[r][it] * b[it][c] } } }

    private fun invert(m: Array<DoubleArray>): Array<DoubleArray> {
        val det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1]) -
            m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0]) +
            m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0])
        fun cof(r1: Int, c1: Int, r2: Int, c2: Int) = m[r1][c1] * m[r2][c2] - m[r1][c2] * m[r2][c1]
        return arrayOf(
            doubleArrayOf(cof(1, 1, 2, 2) / det, -cof(0, 1, 2, 2) / det, cof(0, 1, 1, 2) / det),
            doubleArrayOf(-cof(1, 0, 2, 2) / det, cof(0, 0, 2, 2) / det, -cof(0, 0, 1, 2) / det),
            doubleArrayOf(cof(1, 0, 2, 1) / det, -cof(0, 0, 2, 1) / det, cof(0, 0, 1, 1) / det),
        )
    }
}
