/*
 * Holds the numeric layout and look settings for an action sheet as one immutable value, which
 * NativeActionSheetStyle carries beside the palette and band text styles; equality covers every
 * field, so two recipes with the same numbers compare equal.
 */
package garravan.ui.components

import garravan.ui.text.NativeTypographyRole

/**
 * Lengths stay plain Float dp numbers; nothing in this class converts them to pixels.
 */
data class NativeActionSheetRecipe(
    /** Card corner radius, dp. */
    val radiusDp: Float,
    /** Horizontal inset from the screen edge, dp. */
    val horizontalPaddingDp: Float,
    /** Bottom padding, dp. */
    val bottomPaddingDp: Float,
    /** Gap between structural bands, dp. */
    val bodyGapDp: Float,
    /** Gap between individual actions within one band, dp. */
    val actionsGapDp: Float,
    /** Sheet width ceiling on wide windows, dp. */
    val maxWidthDp: Float,
    /** Shadow elevation, dp. */
    val shadowDp: Float,
    /** Scrim alpha. */
    val scrimAlpha: Float,
    /** Grain seed. */
    val grainSeed: Int?,
    /** Title band typography role. */
    val titleRole: NativeTypographyRole,
    /** Tooltip/description band typography role. */
    val tooltipRole: NativeTypographyRole,
    /** Drag-handle height, dp. */
    val handleHeightDp: Float,
    /** Clearance above and below the drag handle, dp. */
    val handleVerticalPaddingDp: Float,
    /** Top inset above the handle band, dp. */
    val topPaddingDp: Float,
    /** Grain intensity. */
    val grainIntensity: Float,
)
