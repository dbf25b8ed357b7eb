/*
 * Groups the dp geometry, typography roles and nested link and error styles for a floating pane.
 * Values stay unitless until a caller converts them, as cornerRadiusPx does for the corners.
 */
package garravan.ui.components

import garravan.ui.text.NativeTypographyRole

/**
 * Supporting-pane specification. Geometry stays in dp.
 */
data class NativeFloatingPanelRecipe(
    val cornerRadiusDp: Float = 32f,
    val surfaceElevationDp: Float = 6f,
    val shadowDp: Float = 8f,
    val grainSeed: Int? = 0,
    val horizontalPaddingDp: Float = 24f,
    val topPaddingDp: Float = 12f,
    val bottomPaddingDp: Float = 26f,
    val headingGapDp: Float = 14f,
    val summaryGapDp: Float = 2f,
    val linkGapDp: Float = 18f,
    val errorGapDp: Float = 12f,
    val brandSizeDp: Float = 104f,
    val actionSizeDp: Float = 48f,
    val headlineRole: NativeTypographyRole = NativeTypographyRole.HEADLINE_SMALL,
    val titleRole: NativeTypographyRole = NativeTypographyRole.TITLE_SMALL,
    val summaryRole: NativeTypographyRole = NativeTypographyRole.BODY_MEDIUM,
    val detailRole: NativeTypographyRole = NativeTypographyRole.BODY_SMALL,
    val link: NativeFloatingLinkStyle = NativeFloatingLinkStyle(),
    val error: NativeFloatingErrorStyle = NativeFloatingErrorStyle(),
) {
    /**
     * Scales the dp radius by the given fraction, then caps it at half the width and the full
     * height. For example, 32 dp at fraction 2.75 gives 88, and with width 120 and height 200 the
     * result is 60.
     */
    internal fun cornerRadiusPx(fraction: Float, width: Int, height: Int): Float =
        minOf(cornerRadiusDp * fraction, minOf(width / 2f, height.toFloat()))
}
