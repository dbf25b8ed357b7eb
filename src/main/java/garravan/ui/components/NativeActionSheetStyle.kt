package garravan.ui.components

import androidx.core.util.Pools

import garravan.ui.text.TextStyle
import garravan.ui.unit.DensityWithConverter

/**
 * Sheet style: text density, shared font resolver, palette, band text styles
 * and layout recipe.
 */
data class NativeActionSheetStyle(
    override val textDensity: DensityWithConverter,
    override val sharedFontResolver: Pools.SimplePool<*>,
    val palette: NativeActionSheetColors,
    val titleStyle: TextStyle,
    override val tooltipStyle: TextStyle,
    val recipe: NativeActionSheetRecipe,
) : NativeTooltipStyleSource {
    override val tooltipFill: Int get() = palette.inverseSurface
    override val tooltipTextColor: Int get() = palette.inverseOnSurface
}
