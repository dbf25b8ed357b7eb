package garravan.ui.components

import androidx.core.util.Pools

import garravan.ui.text.TextStyle
import garravan.ui.unit.DensityWithConverter

/**
 * Sheet style: text density, shared font resolver, palette, band text styles
 * and layout recipe.
 */
data class NativeActionSheetStyle(
    val textDensity: DensityWithConverter,
    val sharedFontResolver: Pools.SimplePool<*>,
    val palette: NativeActionSheetColors,
    val titleStyle: TextStyle,
    val tooltipStyle: TextStyle,
    val recipe: NativeActionSheetRecipe,
)
