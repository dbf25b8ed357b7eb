/*
 * The color spaces a packed Color can carry: sRGB (id 0), Unspecified (id 16, sRGB's numbers for
 * a color that was never set) and Oklab (id 19). Each converts its three components to and from
 * linear sRGB with D65 white, which is the common ground every connector passes through.
 */
package garravan.ui.graphics.colorspace

import kotlin.math.cbrt
import kotlin.math.pow

abstract class ColorSpace internal constructor(val name: String, val id: Int) {
    /** Components (in place) to linear sRGB. */
    internal abstract fun toLinearSrgb(v: FloatArray): FloatArray
    /** Linear sRGB (in place) to this space's components. */
    internal abstract fun fromLinearSrgb(v: FloatArray): FloatArray
    abstract fun getMinValue(component: Int): Float
    abstract fun getMaxValue(component: Int): Float

    override fun toString() = "$name (id=$id)"
}

/** sRGB primaries and the IEC 61966-2-1 transfer curve. */
internal class SrgbSpace(name: String, id: Int) : ColorSpace(name, id) {
    private fun decode(c: Float): Float =
        if (c <= 0.04045f) c / 12.92f else ((c + 0.055) / 1.055).pow(2.4).toFloat()

    private fun encode(c: Float): Float =
        if (c <= 0.0031308f) c * 12.92f else (1.055 * c.toDouble().pow(1 / 2.4) - 0.055).toFloat()

    override fun toLinearSrgb(v: FloatArray) = v.apply { for (i in 0..2) this[i] = decode(this[i]) }
    override fun fromLinearSrgb(v: FloatArray) = v.apply { for (i in 0..2) this[i] = encode(this[i]).coerceIn(0f, 1f) }
    override fun getMinValue(component: Int) = 0f
    override fun getMaxValue(component: Int) = 1f
}

/** Björn Ottosson's Oklab, from linear sRGB through LMS cone responses. */
internal class OklabSpace(name: String, id: Int) : ColorSpace(name, id) {
    override fun toLinearSrgb(v: FloatArray): FloatArray {
        val (lab, a, b) = Triple(v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
        val l = (lab + 0.3963377774 * a + 0.2158037573 * b).pow(3)
        val m = (lab - 0.1055613458 * a - 0.0638541728 * b).pow(3)
        val s = (lab - 0.0894841775 * a - 1.2914855480 * b).pow(3)
        v[0] = (4.0767416621 * l - 3.3077115913 * m + 0.2309699292 * s).toFloat()
        v[1] = (-1.2684380046 * l + 2.6097574011 * m - 0.3413193965 * s).toFloat()
        v[2] = (-0.0041960863 * l - 0.7034186147 * m + 1.7076147010 * s).toFloat()
        return v
    }

    override fun fromLinearSrgb(v: FloatArray): FloatArray {
        val (r, g, b) = Triple(v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
        val l = cbrt(0.4122214708 * r + 0.5363325363 * g + 0.0514459929 * b)
        val m = cbrt(0.2119034982 * r + 0.6806995451 * g + 0.1073969566 * b)
        val s = cbrt(0.0883024619 * r + 0.2817188376 * g + 0.6299787005 * b)
        v[0] = (0.2104542553 * l + 0.7936177850 * m - 0.0040720468 * s).toFloat()
        v[1] = (1.9779984951 * l - 2.4285922050 * m + 0.4505937099 * s).toFloat()
        v[2] = (0.0259040371 * l + 0.7827717662 * m - 0.8086757660 * s).toFloat()
        return v
    }

    override fun getMinValue(component: Int) = if (component == 0) 0f else -0.5f
    override fun getMaxValue(component: Int) = if (component == 0) 1f else 0.5f
}

object ColorSpaces {
    @JvmField
    val Srgb: ColorSpace = SrgbSpace("sRGB IEC61966-2.1", 0)

    @JvmField
    val Unspecified: ColorSpace = SrgbSpace("None", 16)

    @JvmField
    val Oklab: ColorSpace = OklabSpace("Oklab", 19)
}
