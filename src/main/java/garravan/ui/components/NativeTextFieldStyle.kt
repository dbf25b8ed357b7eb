/*
 * Holds the geometry a native text field needs for drawing and layout: corner radius, minimum
 * height, paddings, text style, and whether it is outlined or filled. Construction rejects any
 * NaN, infinite or negative measurement, so callers can use the values without further checks.
 */
package garravan.ui.components

/** Token geometry for native field drawing and layout. */
internal data class NativeTextFieldStyle(
    val radiusDp: Float,
    val minHeightDp: Float,
    val horizontalPaddingDp: Float = 16f,
    val verticalPaddingDp: Float,
    val textStyle: NativeTextStyle,
    val outlined: Boolean = true,
    val filled: Boolean = false,
    val compoundDrawablePaddingDp: Float? = null,
) {
    init {
        require(radiusDp.isFinite() && radiusDp >= 0f)
        require(minHeightDp.isFinite() && minHeightDp >= 0f)
        require(horizontalPaddingDp.isFinite() && horizontalPaddingDp >= 0f)
        require(verticalPaddingDp.isFinite() && verticalPaddingDp >= 0f)
        // A null compound padding passes, but a value such as -1f or Float.NaN throws
        // IllegalArgumentException.
        require(compoundDrawablePaddingDp == null || compoundDrawablePaddingDp.isFinite() && compoundDrawablePaddingDp >= 0f)
    }

    // Start and end padding are never set, so they always print as null.
    override fun toString(): String =
        "NativeTextFieldStyle(radiusDp=$radiusDp, minHeightDp=$minHeightDp, horizontalPaddingDp=$horizontalPaddingDp, " +
            "verticalPaddingDp=$verticalPaddingDp, textStyle=$textStyle, outlined=$outlined, " +
            "startPaddingDp=null, endPaddingDp=null, filled=$filled, compoundDrawablePaddingDp=$compoundDrawablePaddingDp)"
}
