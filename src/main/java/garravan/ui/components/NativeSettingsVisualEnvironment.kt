/*
 * Lets settings content build paragraph views and bind their typography, with colors defaulting to
 * the theme palette's onSurface.
 */
package garravan.ui.components

import android.content.Context
import garravan.ui.reverb.ReverbEnvironment
import garravan.ui.text.NativeTypographyRole
import garravan.ui.text.view.ParagraphView

/** Paragraph creation and styling for settings content, defaulting to the theme's on-surface color. */
interface NativeSettingsVisualEnvironment {
    fun paragraph(
        context: Context,
        text: String,
        role: NativeTypographyRole,
        onSurface: Int = (this as ReverbEnvironment).theme.palette.onSurface,
    ): ParagraphView

    fun ReverbEnvironment.bindParagraphStyle(
        view: ParagraphView,
        role: NativeTypographyRole,
        color: Int = theme.palette.onSurface,
    ) {
        this.bindParagraphStyle(view, role, color)
    }
}
