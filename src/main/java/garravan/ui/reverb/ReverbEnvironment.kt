/*
 * Pairs a ReverbTheme with a text-contrast setting and supplies the visuals for the settings UI.
 * It builds the audio blob style once from the palette and typography. Paragraphs are created and
 * restyled with the theme's typography, and each one then goes through bindTextContrast, which
 * attaches or removes a surface sampler. withPalette gives back a new environment with only the
 * palette swapped, so every derived style is rebuilt instead of changed in place.
 */
package garravan.ui.reverb

import android.content.Context
import garravan.ui.components.NativeColorScheme
import garravan.ui.components.NativeSettingsVisualEnvironment
import garravan.ui.components.NativeTextSurface
import garravan.ui.components.blob.NativeAudioBlobStyle
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontWeight
import garravan.ui.text.view.ParagraphView
import garravan.ui.unit.sp
import java.util.function.LongSupplier

class ReverbEnvironment(
    @JvmField val theme: ReverbTheme,
    val settingsTextContrast: Boolean
) : NativeSettingsVisualEnvironment {
    /**
     * Fixed for the life of the instance, so a palette change takes effect only through
     * withPalette.
     */
    val audioBlobStyle: NativeAudioBlobStyle

    init {
        val appearance = theme.appearance
        val palette = theme.palette
        val typography = appearance.typography
        // Both label styles copy a typography role and force a monospace family with fixed sizes,
        // so the role only supplies the remaining attributes.
        audioBlobStyle = NativeAudioBlobStyle(
            palette.primary,
            palette.tertiary,
            palette.surfaceContainerHighest,
            palette.primaryContainer,
            palette.surface,
            palette.onSurfaceVariant,
            palette.onPrimaryContainer,
            palette.onSurface,
            typography[NativeTypographyRole.TITLE_LARGE].copy(
                fontSize = 18.sp,
                lineHeight = 22.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Monospace
            ),
            typography[NativeTypographyRole.LABEL_MEDIUM].copy(
                fontSize = 14.sp,
                lineHeight = 18.sp,
                fontFamily = FontFamily.Monospace
            )
        )
    }

    /**
     * Keeps density, font resolver, appearance and contrast setting. The init block recomputes
     * audioBlobStyle from the new palette.
     */
    fun withPalette(palette: NativeColorScheme): ReverbEnvironment =
        ReverbEnvironment(
            theme = ReverbTheme(
                density = theme.density,
                fontResolver = theme.fontResolver,
                palette = palette,
                appearance = theme.appearance
            ),
            settingsTextContrast = settingsTextContrast
        )

    override fun paragraph(
        context: Context,
        text: String,
        style: NativeTypographyRole,
        color: Int
    ): ParagraphView =
        ParagraphView(
            context = context,
            style = theme.appearance.typography[style],
            density = theme.density,
            fontResolver = theme.fontResolver,
            color = color
        ).apply {
            setText(text)
            bindTextContrast(this, color)
        }

    fun bindParagraphStyle(paragraph: ParagraphView, style: NativeTypographyRole, color: Int) {
        paragraph.setTypography(
            style = theme.appearance.typography[style],
            density = theme.density,
            fontResolver = theme.fontResolver
        )
        // The target color passed in decides whether a sampler is attached, not the color
        // currently shown while the animation runs.
        bindTextContrast(paragraph, color)
        paragraph.animateTextColor(color)
    }

    /** Samples the surface behind the text for the regular text colors when contrast is enabled; an existing sampler is kept. */
    fun bindTextContrast(paragraph: ParagraphView, color: Int) {
        // The sampler is used only when contrast is on and the color is one of the two regular
        // text colors. Any other color, such as the primary, removes the sampler.
        if (settingsTextContrast &&
            (color == theme.palette.onSurface || color == theme.palette.onSurfaceVariant)
        ) {
            // Keeps an existing sampler, so binding again does not replace it with a new one.
            if (paragraph.paintedTextSurface == null) {
                paragraph.paintedTextSurface = LongSupplier { NativeTextSurface.sample(paragraph) }
            }
        } else {
            paragraph.paintedTextSurface = null
        }
    }
}
