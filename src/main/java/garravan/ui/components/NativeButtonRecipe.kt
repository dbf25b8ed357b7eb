/*
 * Picks the paint a button draws with from its enabled, primary and busy state, and resolves its
 * content color from that paint. The recipe holds every paint variant, and paint chooses among
 * them, so callers never read the paint fields directly.
 */
package garravan.ui.components

import garravan.ui.text.TextStyle

data class NativeButtonRecipe(
    val surface: NativeMaterialButtonStyle,
    val enabledPaint: NativeButtonPaint,
    val disabledPaint: NativeButtonPaint,
    val quietPaint: NativeButtonPaint?,
    val elevated: Boolean,
    val labelStyle: TextStyle,
    val minimumTouchTargetDp: Byte,
    val surroundingSurface: NativeButtonColorRole,
    val disabledSurroundingSurface: NativeButtonColorRole?,
    val busyPaint: NativeButtonPaint?,
) {
    // A busy button without its own busy paint falls back to the normal enabled/disabled choice.
    internal fun paint(enabled: Boolean, primary: Boolean, busy: Boolean): NativeButtonPaint = when {
        // Busy is tested first, so a busy button with a busy paint uses it even when disabled.
        busy && busyPaint != null -> busyPaint
        !enabled -> disabledPaint
        primary -> enabledPaint
        else -> quietPaint ?: enabledPaint
    }

    /**
     * Always asks for a primary, non-busy paint, so only the enabled or disabled paint can be
     * returned, never the quiet or busy one.
     */
    fun contentColor(palette: NativeButtonPalette, enabled: Boolean): Int {
        val paint = paint(enabled = enabled, primary = true, busy = false)
        return paint.content.resolve(palette, paint.contentOpacity)
    }
}
