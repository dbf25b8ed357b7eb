/*
 * Holds the density, the shared font resolver and the colour palette used by native views. It
 * derives tooltip styling from them and builds or restyles ParagraphView instances with the same
 * density and resolver, so all text resolves fonts the same way.
 */
package app.garravan.reverb.nativeui

import garravan.ui.text.view.ParagraphView

import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeTooltipStyleSource
import garravan.ui.text.TextStyle

import android.content.Context

import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.unit.DensityWithConverter

class ReverbViewEnvironment(
    override val textDensity: DensityWithConverter,
    override val sharedFontResolver: PlatformFontResolver,
    val palette: NativeColorScheme,
) : NativeTooltipStyleSource {
    // Tooltips use the small body role over the inverse surface.
    override val tooltipStyle: TextStyle get() = ReverbParagraphStyles.get(ReverbTextRole.BODY_SMALL)
    override val tooltipFill: Int get() = palette.inverseSurface
    override val tooltipTextColor: Int get() = palette.inverseOnSurface

    /**
     * Restyles an existing view in place, pairing the role's text style with the colour given.
     */
    fun bindParagraphStyle(view: ParagraphView, role: ReverbTextRole, color: Int) {
        view.setTypography(ReverbParagraphStyles.get(role), textDensity, sharedFontResolver)
        view.setTextColor(color)
    }

    /**
     * Creates a new view; when no colour is given, the text uses the palette's onSurface colour.
     */
    fun paragraph(
        context: Context, text: String, role: ReverbTextRole, color: Int = palette.onSurface,
    ): ParagraphView = ParagraphView(
        context, ReverbParagraphStyles.get(role), textDensity, sharedFontResolver, color,
    ).apply { setText(text) }
}
