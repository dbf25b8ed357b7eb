/*
 * Decides how a grouped surface is painted. It picks a fill color from the scheme by fill kind and
 * can re-alpha it, picks an outline color, and pushes both, plus the scheme's preset, into a
 * NativeGroupLayout.
 */
package garravan.ui.components

import android.content.Context
import android.graphics.Color

data class NativeGroupSurfaceRecipe(
    val cornerRadiusDp: Float,
    val fill: NativeGroupFill = NativeGroupFill.FIELD,
    val outlined: Boolean = true,
    val fillAlpha: Float? = null,
) {
    fun fillColor(scheme: NativeColorScheme): Int {
        val color = when (fill) {
            NativeGroupFill.FIELD,
            NativeGroupFill.RAISED,
            NativeGroupFill.HIGHEST -> scheme.surfaceContainerHigh

            NativeGroupFill.PRIMARY_CONTAINER -> scheme.primaryContainer
        }
        // When fillAlpha is set, the chosen color goes through srgbColorWithAlpha. When it is
        // null, the scheme color is returned unchanged.
        return fillAlpha?.let { srgbColorWithAlpha(it, color) } ?: color
    }

    fun borderColor(scheme: NativeColorScheme): Int =
        if (outlined) scheme.border else Color.TRANSPARENT

    fun bind(layout: NativeGroupLayout, scheme: NativeColorScheme) {
        layout.setSurfacePreset(scheme.surfacePreset)
        layout.setPalette(fillColor(scheme), borderColor(scheme))
    }

    fun create(context: Context, content: (NativeGroupLayout) -> Unit): NativeGroupLayout =
        NativeGroupLayout(context, cornerRadiusDp, 1, content)
}
