/*
 * Visual recipe of the inline value editors: the text metrics of the large value that an editor
 * such as the retention input shows. Default takes the headline-large role's metrics.
 */
package garravan.ui.components

import garravan.ui.text.NativeTypographyMetrics
import garravan.ui.text.NativeTypographyRole

data class NativeEditorVisualRecipe(val largeValueText: NativeTypographyMetrics) {
    companion object {
        @JvmField val Default = NativeEditorVisualRecipe(NativeTypographyRole.HEADLINE_LARGE.style)
    }
}
