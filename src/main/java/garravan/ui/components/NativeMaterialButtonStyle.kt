package garravan.ui.components

/**
 * Dp sizes and layout flags for a native Material button.
 */
data class NativeMaterialButtonStyle(
    val horizontalPaddingDp: Byte,
    val verticalPaddingDp: Int = 8,
    val minimumWidthDp: Int = 58,
    val minimumHeightDp: Int = 40,
    val iconSizeDp: Int = 19,
    val iconGapDp: Int = 7,
    /** Corner radius in dp, or null. */
    val radiusDp: Float? = null,
    val assignedSize: Boolean = false,
    val alignContentStart: Boolean = false,
    val showLabel: Boolean = true,
)
