/*
 * Pixel conversions for one screen: dp to pixels by density, sp to dp by the font scale converter.
 * From API 34 the converter is the platform's, which scales large font sizes less than linearly;
 * before that, and for scales the platform has no table for, sp is dp times the font scale.
 */
package garravan.ui.unit

import android.os.Build
import kotlin.math.roundToInt

/** Maps a text size in sp to dp and back, for one font scale. */
interface FontScaleConverter {
    fun convertSpToDp(sp: Float): Float
    fun convertDpToSp(dp: Float): Float
}

internal class LinearFontScaleConverter(private val fontScale: Float) : FontScaleConverter {
    override fun convertSpToDp(sp: Float): Float = sp * fontScale
    override fun convertDpToSp(dp: Float): Float = dp / fontScale
}

private class PlatformFontScaleConverter(private val platform: android.content.res.FontScaleConverter) : FontScaleConverter {
    override fun convertSpToDp(sp: Float): Float = platform.convertSpToDp(sp)
    override fun convertDpToSp(dp: Float): Float = platform.convertDpToSp(dp)
}

/** The converter the system uses for [fontScale]. */
internal fun fontScaleConverter(fontScale: Float): FontScaleConverter =
    (if (Build.VERSION.SDK_INT >= 34) android.content.res.FontScaleConverter.forScale(fontScale)?.let(::PlatformFontScaleConverter) else null)
        ?: LinearFontScaleConverter(fontScale)

abstract class Density(
    @JvmField val density: Float,
    @JvmField val fontScale: Float,
) {
    abstract val converter: FontScaleConverter

    fun Dp.toPx(): Float = value * density

    /** Rounded to whole pixels; an infinite length gives Constraints.Infinity. */
    fun Dp.roundToPx(): Int = toPx().let { if (it.isInfinite()) Constraints.Infinity else it.roundToInt() }

    /** An sp length in pixels; only sp converts. */
    fun TextUnit.toPx(): Float {
        check(type == TextUnitType.Sp) { "Only Sp can convert to Px" }
        return converter.convertSpToDp(value) * density
    }

    fun Float.toSp(): TextUnit = TextUnit(converter.convertDpToSp(this / density), TextUnitType.Sp)
}

class DensityWithConverter(
    density: Float,
    fontScale: Float,
    override val converter: FontScaleConverter,
) : Density(density, fontScale) {
    @JvmName("roundDpToPx")
    fun roundToPx(dp: Dp): Int = dp.roundToPx()

    /** [dp] density-independent pixels, rounded to whole pixels. */
    fun roundToPx(dp: Float): Int = Dp(dp).roundToPx()

    @JvmName("textUnitToPx")
    fun toPx(textUnit: TextUnit): Float = textUnit.toPx()

    /** TextUnit.toPx for a Java caller holding the text unit as its packed long. */
    fun toPx_NCRytlE(textUnit: Long): Float = TextUnit(textUnit).toPx()

    /** Float.toSp for a Java caller; the result is the packed long of the TextUnit. */
    fun toSp_9ec4KQs(px: Float): Long = px.toSp().packedValue

    override fun equals(other: Any?): Boolean =
        other is DensityWithConverter && other.density == density && other.fontScale == fontScale
    override fun hashCode(): Int = density.hashCode() * 31 + fontScale.hashCode()
    override fun toString(): String = "DensityWithConverter(density=$density, fontScale=$fontScale)"
}
