/*
 * Decodes a packed 64-bit color whose low 6 bits pick the layout. Id 0 is read as 8-bit ARGB
 * channels, and any other id is read as half-float channels plus a 10-bit alpha. The named
 * constants are built through Matrix.Color. convert moves a color between spaces through a
 * connector that is cached for each pair of spaces. copy rebuilds a color from its decoded
 * channels with a new alpha. halfToFloat widens the 16-bit channel fields that the getters
 * extract.
 */
package garravan.ui.graphics

import garravan.ui.graphics.colorspace.ColorSpace
import garravan.ui.graphics.colorspace.ColorSpaces
import garravan.ui.graphics.colorspace.Connector
import garravan.ui.graphics.colorspace.Connectors
import garravan.ui.graphics.colorspace.connectorKey
import garravan.ui.graphics.colorspace.namedConnector
import kotlin.math.pow

/**
 * Packed color. The low 6 bits hold the color space id. sRGB colors keep 8-bit ARGB in the
 * upper 32 bits; other color spaces keep half-float red, green and blue and a 10-bit alpha.
 */
@JvmInline
value class Color(
    val value: Long,
) {
    companion object {
        val Black: Color         = Color(Matrix.Color(0xFF000000L))
        val DarkGray: Color      = Color(Matrix.Color(0xFF444444L))
        val Gray: Color          = Color(Matrix.Color(0xFF888888L))
        val LightGray: Color     = Color(Matrix.Color(0xFFCCCCCCL))
        val White: Color         = Color(Matrix.Color(0xFFFFFFFFL))
        val Red: Color           = Color(Matrix.Color(0xFFFF0000L))
        val Green: Color         = Color(Matrix.Color(0xFF00FF00L))
        val Blue: Color          = Color(Matrix.Color(0xFF0000FFL))
        val Yellow: Color        = Color(Matrix.Color(0xFFFFFF00L))
        val Cyan: Color          = Color(Matrix.Color(0xFF00FFFFL))
        val Magenta: Color       = Color(Matrix.Color(0xFFFF00FFL))
        val Transparent: Color   = Color(Matrix.Color(0))
        val Unspecified: Color   = Color(Matrix.Color(0f, 0f, 0f, 0f, ColorSpaces.Unspecified))
    }

    /**
     * Returns this unchanged when both spaces are the same instance. Otherwise it looks up a
     * connector keyed by both ids. On a miss it builds one and tries to publish it with
     * compareAndSet. If another thread published first, it adopts that connector, so racing
     * callers share the stored one.
     */
    fun convert(colorSpace: ColorSpace): Color {
        val thisSpace = this.colorSpace
        if (thisSpace === colorSpace) return this
        val connectorKey = connectorKey(thisSpace.id, colorSpace.id)
        var connector: Connector? = Connectors[connectorKey]
        if (connector == null) {
            connector = namedConnector(thisSpace, colorSpace)
            while (!Connectors.compareAndSet(connectorKey, null, connector)) {
                val existing = Connectors[connectorKey]
                if (existing != null) {
                    connector = existing
                    break
                }
            }
        }
        return connector!!.transformToColor(this)
    }

    /**
     * Reads the three channels through the getters and repacks them with the new alpha in this
     * color's own space, so an Oklab color stays Oklab.
     */
    fun copy(alpha: Float): Color {
        val red = red
        val green = green
        val blue = blue
        return Color(
            Matrix.Color(
                red,
                green,
                blue,
                alpha,
                colorSpace,
            ),
        )
    }

    /**
     * For id 0, alpha is the top byte over 255, so 0xFF gives 1.0 and 0x80 about 0.502. Otherwise
     * it is the 10-bit field at bits 6 to 15 over 1023, so 1023 gives 1.0.
     */
    val alpha: Float
        get() = if ((value and 0x3fL) == 0L) ((value ushr 56) and 0xFFL).toULong().toFloat() / 255f
        else ((value ushr 6) and 0x3ffL).toULong().toFloat() / 1023f

    /**
     * In the half-float layout blue is bits 16 to 31, green is 32 to 47 and red is 48 to 63. Each
     * getter tests only for id 0, so every other id is decoded as half floats.
     */
    val blue: Float
        get() = if ((value and 0x3fL) == 0L) ((value ushr 32) and 0xffL).toULong().toFloat() / 255f
        else halfToFloat(((value ushr 16) and 0xffffL).toShort())

    /**
     * Only ids 0, 16 and 19 map to a space. Any other id throws here, which also makes toString
     * and convert throw for such a value.
     */
    val colorSpace: ColorSpace
        get() = when (val id = (value and 0x3fL).toInt()) {
            0 -> ColorSpaces.Srgb
            16 -> ColorSpaces.Unspecified
            19 -> ColorSpaces.Oklab
            else -> throw IllegalArgumentException("Unsupported native color space: $id")
        }

    val green: Float
        get() = if ((value and 0x3fL) == 0L) {
            ((value ushr 40) and 0xFFL).toULong().toFloat() / 255f
        } else {
            halfToFloat(((value ushr 32) and 0xffffL).toShort())
        }

    val red: Float
        get() = if ((value and 0x3fL) == 0L) {
            ((value ushr 48) and 0xFFL).toULong().toFloat() / 255f
        } else {
            halfToFloat(((value ushr 48) and 0xffffL).toShort())
        }

    override fun toString(): String {
        return "Color($red, $green, $blue, $alpha, ${colorSpace.name})"
    }
}

// Expands IEEE 754 half-precision bits to a float.
private fun halfToFloat(half: Short): Float {
    val bits = half.toInt()
    val sign = bits and 0x8000
    // Masking with 0xffff drops the sign extension from toInt, so the 5-bit exponent is read
    // cleanly from bits 10 to 14.
    var exponent = (bits and 0xffff) ushr 10 and 0x1f
    val mantissa = bits and 0x3ff
    var outMantissa: Int
    if (exponent == 0) {
        if (mantissa != 0) {
            // Denormal half: place the mantissa in a float and subtract the implicit offset.
            val denormal = Float.fromBits(mantissa + 0x3f000000) - Fp32DenormalFloat
            return if (sign == 0) denormal else -denormal
        }
        // A zero exponent with a zero mantissa is a signed zero, so only the sign survives.
        outMantissa = 0
    } else {
        // Shifting by 13 widens the 10-bit half mantissa into the top of the 23-bit float
        // mantissa.
        outMantissa = mantissa shl 13
        if (exponent == 31) {
            // Infinity or NaN; keep NaNs quiet.
            exponent = 255
            if (outMantissa != 0) {
                outMantissa = outMantissa or 0x400000
            }
        } else {
            // Rebiases the exponent from the half bias of 15 to the float bias of 127. For
            // example, half 1.0 has exponent 15, which becomes 127.
            exponent += 112
        }
    }
    // Shifting the sign left by 16 moves the half sign bit at 15 to the float sign bit at 31.
    return Float.fromBits((exponent shl 23) or (sign shl 16) or outMantissa)
}

// Top-level color helpers: building colors from ARGB ints or from float components in a color
// space (sRGB as 8-bit ARGB, other spaces as half floats), reading them back as ARGB ints, alpha
// compositing, relative luminance and interpolation, which runs in Oklab so that in-between colors
// change evenly.

/** Subtracted from a float built on a half's mantissa to leave the half's denormal value. */
internal val Fp32DenormalFloat: Float = Float.fromBits(0x3f000000)

fun Color(color: Int): Color = Color(packArgb(color.toLong()))

fun Color(
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float = 1f,
    colorSpace: ColorSpace = ColorSpaces.Srgb,
): Color = Color(packColor(red, green, blue, alpha, colorSpace))

internal fun packArgb(argb: Long): Long = (argb and 0xffffffffL) shl 32

internal fun packColor(red: Float, green: Float, blue: Float, alpha: Float, colorSpace: ColorSpace): Long {
    if (colorSpace.id == 0) {
        val argb = ((alpha.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 24) or
            ((red.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 16) or
            ((green.coerceIn(0f, 1f) * 255f + 0.5f).toInt() shl 8) or
            (blue.coerceIn(0f, 1f) * 255f + 0.5f).toInt()
        return packArgb(argb.toLong())
    }
    val r = floatToHalf(red).toLong() and 0xffffL
    val g = floatToHalf(green).toLong() and 0xffffL
    val b = floatToHalf(blue).toLong() and 0xffffL
    val a = (alpha.coerceIn(0f, 1f) * 1023f + 0.5f).toLong()
    return (r shl 48) or (g shl 32) or (b shl 16) or (a shl 6) or colorSpace.id.toLong()
}

// IEEE 754 float to half-precision bits, rounding to nearest even.
internal fun floatToHalf(value: Float): Short {
    val bits = value.toRawBits()
    val sign = (bits ushr 16) and 0x8000
    val exponent = (bits ushr 23) and 0xff
    var mantissa = bits and 0x7fffff
    if (exponent == 0xff) return (sign or 0x7c00 or (if (mantissa != 0) 0x200 else 0)).toShort()
    val unbiased = exponent - 127 + 15
    if (unbiased >= 0x1f) return (sign or 0x7c00).toShort()
    if (unbiased <= 0) {
        if (unbiased < -10) return sign.toShort()
        mantissa = mantissa or 0x800000
        val shift = 14 - unbiased
        var half = mantissa shr shift
        val rest = mantissa and ((1 shl shift) - 1)
        val halfway = 1 shl (shift - 1)
        if (rest > halfway || (rest == halfway && (half and 1) != 0)) half++
        return (sign or half).toShort()
    }
    var half = (unbiased shl 10) or (mantissa shr 13)
    val rest = mantissa and 0x1fff
    if (rest > 0x1000 || (rest == 0x1000 && (half and 1) != 0)) half++
    return (sign or half).toShort()
}

/** The color as an sRGB ARGB int. */
fun Color.toArgb(): Int = (convert(ColorSpaces.Srgb).value ushr 32).toInt()

/** toArgb for a packed color value. */
fun toArgb_2YUtA_w(value: Long): Int = Color(value).toArgb()

val Color.isUnspecified: Boolean get() = value == Color.Unspecified.value

/** This color drawn over background, in this color's space. */
fun Color.compositeOver(background: Color): Color {
    val under = background.convert(colorSpace)
    val fa = alpha
    val ba = under.alpha
    val a = fa + ba * (1f - fa)
    if (a == 0f) return Color(0f, 0f, 0f, 0f, colorSpace)
    fun mix(f: Float, b: Float) = (f * fa + b * ba * (1f - fa)) / a
    return Color(mix(red, under.red), mix(green, under.green), mix(blue, under.blue), a, colorSpace)
}

/** Relative luminance (0 black, 1 white) of the color's linear sRGB components. */
fun Color.luminance(): Float {
    val srgb = convert(ColorSpaces.Srgb)
    fun linear(c: Float) = if (c <= 0.04045f) c / 12.92f else ((c + 0.055f) / 1.055f).toDouble().pow(2.4).toFloat()
    return (0.2126f * linear(srgb.red) + 0.7152f * linear(srgb.green) + 0.0722f * linear(srgb.blue)).coerceIn(0f, 1f)
}

/** Interpolates in Oklab and returns the result in stop's color space. */
fun lerp(start: Color, stop: Color, fraction: Float): Color {
    val a = start.convert(ColorSpaces.Oklab)
    val b = stop.convert(ColorSpaces.Oklab)
    fun mix(x: Float, y: Float) = x + (y - x) * fraction
    return Color(
        mix(a.red, b.red), mix(a.green, b.green), mix(a.blue, b.blue),
        mix(a.alpha, b.alpha).coerceIn(0f, 1f), ColorSpaces.Oklab,
    ).convert(stop.colorSpace)
}

fun lerp(fraction: Float, start: Color, stop: Color): Color = lerp(start, stop, fraction)

fun lerp(fraction: Float, start: Long, stop: Long): Color = lerp(Color(start), Color(stop), fraction)
