/*
 * The color converter: a color is animated in Oklab, as (alpha, L, a, b), so in-between colors
 * change evenly in lightness and hue; the result is clamped to Oklab's range and converted back
 * into the requested color space.
 */
package garravan.ui.animation

import garravan.ui.animation.core.AnimationVector4D
import garravan.ui.animation.core.TwoWayConverter
import garravan.ui.graphics.Color
import garravan.ui.graphics.Matrix
import garravan.ui.graphics.colorspace.ColorSpace
import garravan.ui.graphics.colorspace.ColorSpaces

fun Color.Companion.VectorConverter(colorSpace: ColorSpace): TwoWayConverter<Color, AnimationVector4D> =
    TwoWayConverter(
        convertToVector = { color ->
            val lab = color.convert(ColorSpaces.Oklab)
            AnimationVector4D(lab.alpha, lab.red, lab.green, lab.blue)
        },
        convertFromVector = { vector ->
            Color(
                Matrix.Color(
                    vector.v2.coerceIn(0f, 1f),
                    vector.v3.coerceIn(-0.5f, 0.5f),
                    vector.v4.coerceIn(-0.5f, 0.5f),
                    vector.v1.coerceIn(0f, 1f),
                    ColorSpaces.Oklab,
                ),
            ).convert(colorSpace)
        },
    )
