/*
 * Immutable set of surface drawing settings: fill, uniform or per-corner radii, outline,
 * elevation, noise, ripple and focus outline. Construction rejects any size that is negative or
 * not finite.
 */
package garravan.ui.components

internal data class NativeSurfaceStyle(
    val fillColor: Int,
    val cornerRadiusDp: Float,
    val outlineColor: Int?,
    val outlineWidthDp: Float,
    val elevationDp: Float = 0f,
    val noise: Boolean,
    val noiseSeed: Int = 0,
    val rippleColor: Int? = null,
    val cornerRadii: CornerRadii? = null,
    val focusOutlineColor: Int? = null,
    val focusOutlineWidthDp: Float = 2f,
) {
    init {
        // NaN and infinity both fail isFinite, so each check throws IllegalArgumentException for
        // those as well as for negatives.
        require(cornerRadiusDp.isFinite() && cornerRadiusDp >= 0f)
        require(outlineWidthDp.isFinite() && outlineWidthDp >= 0f)
        require(elevationDp.isFinite() && elevationDp >= 0f)
        require(focusOutlineWidthDp.isFinite() && focusOutlineWidthDp >= 0f)
    }
}
