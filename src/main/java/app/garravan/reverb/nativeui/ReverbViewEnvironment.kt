package app.garravan.reverb.nativeui

import android.content.Context

import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

internal class ReverbViewEnvironment(
    val textDensity: DensityWithConverter,
    val sharedFontResolver: PlatformFontResolver,
    val palette: ReverbPalette,
) {
    /**
     * Restyles an existing paragraph view from the shared density and font resolver without
     * building a new one.
     */
    fun bindParagraphStyle(view: ReverbParagraphView, role: ReverbTextRole, color: Int) {
        view.setTypography(ReverbParagraphStyles.get(role), textDensity, sharedFontResolver)
        view.setTextColor(color)
    }

    /**
     * The color defaults to the palette's onSurface.
     */
    fun paragraph(
        context: Context, text: String, role: ReverbTextRole, color: Int = palette.onSurface,
    ): ReverbParagraphView = ReverbParagraphView(
        context, ReverbParagraphStyles.get(role), textDensity, sharedFontResolver, color,
    ).apply { setText(text) }
}
