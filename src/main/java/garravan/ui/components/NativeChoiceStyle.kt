/*
 * Holds the sizes, colors, roles and flags for drawing a choice control, and validates its numeric
 * fields when it is built. A NaN, infinite or negative size makes require throw
 * IllegalArgumentException, so the object is never created. Nullable sizes are checked only when
 * set. The disabled and focused color fields default to null, and every other field must be
 * passed.
 */
package garravan.ui.components

/** Rendering style for choice controls. */
data class NativeChoiceStyle @JvmOverloads constructor(
    val radiusDp: Float,
    val minHeightDp: Float,
    val textSizeSp: Float,
    val horizontalPaddingDp: Float,
    val verticalPaddingDp: Float,
    val outlined: Boolean,
    val iconSizeDp: Float,
    val iconGapDp: Float,
    val iconAbove: Boolean,
    val selectedFill: Boolean,
    val indicatorHeightDp: Float,
    val indicatorInsetDp: Float,
    val indicatorWidthDp: Float?,
    val indicatorColor: Int?,
    val selectedOutlined: Boolean?,
    val unselectedOutlined: Boolean?,
    val selectedOutlineRole: NativeChoiceOutlineRole,
    val textStyle: NativeTextStyle?,
    val selectedTextStyle: NativeTextStyle?,
    val visualMinHeightDp: Float?,
    val normalTextRole: NativeTextRole?,
    val selectedTextRole: NativeTextRole?,
    val normalIconRole: NativeTextRole?,
    val selectedIconRole: NativeTextRole?,
    val disabledSelectedFill: Int? = null,
    val disabledSelectedOutline: Int? = null,
    val disabledOutline: Int? = null,
    val disabledContent: Int? = null,
    val disabledSelectedContent: Int? = null,
    val retainContentColorsWhenDisabled: Boolean,
    val startPaddingDp: Float?,
    val endPaddingDp: Float?,
    val trailingIconSizeDp: Float,
    val animateSelection: Boolean,
    val focusedSelectedOutline: Int? = null,
    val minimumLabelWidth: NativeChoiceLabelWidth,
    val contentSurfacePaddingDp: Float?,
) {
    /**
     * The checks run in order, so the first bad value throws. copy() goes through this
     * constructor, so it runs the same checks.
     */
    init {
        // All sizes must be finite and non-negative; a visual minimum height must be positive.
        listOf(
            radiusDp, minHeightDp, textSizeSp, horizontalPaddingDp, verticalPaddingDp,
            iconSizeDp, iconGapDp, indicatorHeightDp, indicatorInsetDp,
            trailingIconSizeDp,
        ).forEach { require(it.isFinite() && it >= 0f) }
        // Null skips the check. For example, 0f passes here, but the same value would fail for
        // visualMinHeightDp below.
        indicatorWidthDp?.let {
            require(it.isFinite() && it >= 0f)
        }
        // This check is strict, so 0f throws.
        visualMinHeightDp?.let {
            require(it.isFinite() && it > 0f)
        }
        // Each padding is checked on its own, so one may be null while the other is set.
        startPaddingDp?.let { require(it.isFinite() && it >= 0f) }
        endPaddingDp?.let { require(it.isFinite() && it >= 0f) }
        contentSurfacePaddingDp?.let {
            require(it.isFinite() && it >= 0f)
        }
    }
}
