/*
 * Bundles the colour scheme, text styles, density and font resolver that the About views read to
 * build text and convert dp sizes.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

data class AboutContentAppearance(
    val palette: NativeColorScheme,
    val headlineSmall: TextStyle,
    val titleSmall: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
    val density: DensityWithConverter,
    val fontResolver: PlatformFontResolver,
)
