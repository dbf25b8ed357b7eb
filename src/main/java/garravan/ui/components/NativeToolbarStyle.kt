/*
 * Holds the sizes, typography roles, alpha levels and timing a native toolbar is built from, and
 * maps each action tone to a color taken from a NativeColorScheme. Dimension fields are in dp and
 * are turned into pixels with a density supplied by the caller, as compactHeightPx does. Default
 * carries the stock values.
 */
package garravan.ui.components

import garravan.ui.text.NativeTypographyRole

import kotlin.math.roundToInt

/**
 * As a data class, two styles with equal fields compare equal, and a variant can be made from
 * Default with copy.
 */
data class NativeToolbarStyle(
    val compactHeightDp: Float,
    val compactEdgeInsetDp: Float,
    val selectionEdgeInsetDp: Float,
    val selectionTitleGapDp: Float,
    val selectionTitleRole: NativeTypographyRole,
    val centeredHeightDp: Float,
    val centeredPaddingDp: Float,
    val centeredTitleStartDp: Float,
    val centeredTitleRole: NativeTypographyRole,
    val action: NativeToolbarActionStyle,
    val grainSeed: Int?,
    val alertOutlineAlpha: Float,
    val hintAlpha: Float,
    val hintDurationMillis: Int,
    val selectionBackFade: Float,
    val selectionBackShrink: Float,
    val leadingTitleGapDp: Float,
    val leadingTitleGlyphDp: Float,
    val leadingTitleRole: NativeTypographyRole,
    ) {
    /**
     * Rounds to the nearest pixel: 66 dp at density 2.625 is 173.25, which becomes 173.
     */
    fun compactHeightPx(density: Float): Int = (compactHeightDp * density).roundToInt()

    fun actionOutline(
        scheme: NativeColorScheme,
        tone: NativeToolbarActionTone
    ): Int = if (tone == NativeToolbarActionTone.ALERT) {
        // Combines alertOutlineAlpha with scheme.error to produce the ALERT outline color.
        srgbColorWithAlpha(alertOutlineAlpha, scheme.error)
    } else {
        scheme.border
    }

    companion object {
        /**
         * JvmField exposes Default to Java as a static field instead of through a getter.
         */
        @JvmField
        val Default: NativeToolbarStyle = NativeToolbarStyle(
            compactHeightDp = 66f,
            compactEdgeInsetDp = 14f,
            selectionEdgeInsetDp = 16f,
            selectionTitleGapDp = 16f,
            selectionTitleRole = NativeTypographyRole.TITLE_MEDIUM,
            centeredHeightDp = 64f,
            centeredPaddingDp = 4f,
            centeredTitleStartDp = 12f,
            centeredTitleRole = NativeTypographyRole.TITLE_LARGE,
            action = NativeToolbarActionStyle(),
            grainSeed = 0x5a17,
            alertOutlineAlpha = 0.55f,
            hintAlpha = 0.18f,
            hintDurationMillis = 600,
            selectionBackFade = 0.18f,
            selectionBackShrink = 0.015f,
            leadingTitleGapDp = 8f,
            leadingTitleGlyphDp = 24f,
            leadingTitleRole = NativeTypographyRole.TITLE_LARGE,
        )

        /**
         * JvmStatic lets Java call actionTint on the class without going through Companion.
         */
        @JvmStatic
        fun actionTint(
            scheme: NativeColorScheme,
            tone: NativeToolbarActionTone
        ): Int = when (tone) {
            NativeToolbarActionTone.MUTED -> scheme.onSurfaceVariant
            NativeToolbarActionTone.NEUTRAL -> scheme.onSurface
            NativeToolbarActionTone.ALERT,
            NativeToolbarActionTone.DESTRUCTIVE -> scheme.error
        }
    }
}
