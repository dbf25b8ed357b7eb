package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.components.NativeColorScheme

import android.content.Context

import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

class ReverbViewEnvironment(
    val textDensity: DensityWithConverter,
    val sharedFontResolver: PlatformFontResolver,
    val palette: NativeColorScheme,
) {
    /**
     * Restyles an existing paragraph view from the shared density and font resolver without
     * building a new one.
     */
    fun bindParagraphStyle(view: ParagraphView, role: ReverbTextRole, color: Int) {
        view.setTypography(ReverbParagraphStyles.get(role), textDensity, sharedFontResolver)
        view.setTextColor(color)
    }

    /**
     * The color defaults to the palette's onSurface.
     */
    fun paragraph(
        context: Context, text: String, role: ReverbTextRole, color: Int = palette.onSurface,
    ): ParagraphView = ParagraphView(
        context, ReverbParagraphStyles.get(role), textDensity, sharedFontResolver, color,
    ).apply { setText(text) }
}
