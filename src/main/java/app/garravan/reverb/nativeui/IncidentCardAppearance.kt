/*
 * Bundles the color scheme, three text styles, density and font resolver that IncidentBody reads
 * to build its labels and convert dp sizes.
 */
package app.garravan.reverb.nativeui

import garravan.ui.components.NativeColorScheme

import garravan.ui.text.TextStyle
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

data class IncidentCardAppearance(
    val palette: NativeColorScheme,
    val bodyLarge: TextStyle,
    val bodyMedium: TextStyle,
    val bodySmall: TextStyle,
    val density: DensityWithConverter,
    val fontResolver: PlatformFontResolver
)
