/*
 * Groups the colour scheme, two text styles, density, font resolver pool and row style an incident
 * card is drawn with; as a data class it compares by value.
 */
package garravan.ui.reverb

import androidx.core.util.Pools

import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeRecordingRowStyle
import garravan.ui.text.TextStyle
import garravan.ui.unit.DensityWithConverter

data class IncidentCardAppearance(
    @JvmField val palette: NativeColorScheme,
    @JvmField val bodyMedium: TextStyle,
    @JvmField val bodySmall: TextStyle,
    @JvmField val density: DensityWithConverter,
    @JvmField val fontResolver: Pools.SimplePool<*>,
    @JvmField val style: NativeRecordingRowStyle,
)
