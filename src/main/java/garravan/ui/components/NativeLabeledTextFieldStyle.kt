/*
 * Holds the measurements, colors, alphas and text styles of a labeled text field. Every field has
 * a default, and bad measurements are rejected as soon as an instance is built, including one made
 * by copy.
 */
package garravan.ui.components

import android.graphics.Color

internal data class NativeLabeledTextFieldStyle(
    val errorColor: Int = 0,
    // A 4dp outlined field; the 16dp vertical padding centres a 24sp line in the 56dp height.
    val editorStyle: NativeTextFieldStyle = NativeTextFieldStyle(
        radiusDp = 4f,
        minHeightDp = 56f,
        horizontalPaddingDp = 16f,
        verticalPaddingDp = 16f,
        textStyle = NativeTextStyle(
            sizeSp = 16f,
            lineHeightSp = 24f,
        ),
        compoundDrawablePaddingDp = 12f,
    ),
    val floatingLabelStyle: NativeTextStyle = NativeTextStyle(
        sizeSp = 12f,
        lineHeightSp = 16f,
    ),
    val supportingStyle: NativeTextStyle = NativeTextStyle(
        sizeSp = 12f,
        lineHeightSp = 16f,
    ),
    val containerColor: Int = Color.TRANSPARENT,
    val outlineColor: Int? = null,
    val focusedOutlineColor: Int? = null,
    val labelColor: Int? = null,
    val supportingColor: Int? = null,
    val outlineWidthDp: Float = 1f,
    val focusedOutlineWidthDp: Float = 2f,
    val cutoutPaddingDp: Float = 4f,
    val supportingTopPaddingDp: Float = 4f,
    val supportingHorizontalPaddingDp: Float = 16f,
    val disabledContentAlpha: Float = 0.38f,
    val disabledOutlineAlpha: Float = 0.12f,
    val minimumWidthDp: Float = 280f,
    val minimumEditorWidthDp: Float = 96f,
    val trailingRowGapDp: Float = 4f,
    val animationsEnabled: Boolean = true,
    val labelMaxLines: Int = Int.MAX_VALUE,
    val expandedLabelStyle: NativeTextStyle? = null,
) {
    init {
        // Every dp measurement must be finite and non-negative. NaN, infinity or a negative width
        // throws IllegalArgumentException at construction, with no message.
        listOf(
            outlineWidthDp,
            focusedOutlineWidthDp,
            cutoutPaddingDp,
            supportingTopPaddingDp,
            supportingHorizontalPaddingDp,
            minimumWidthDp,
            minimumEditorWidthDp,
            trailingRowGapDp,
        ).forEach { require(it.isFinite() && it >= 0f) }
        // The disabled alphas must lie between 0 and 1 inclusive. For example, the default 0.38
        // passes, while 1.2 or NaN throws.
        require(disabledContentAlpha.isFinite() && disabledContentAlpha in 0f..1f)
        require(disabledOutlineAlpha.isFinite() && disabledOutlineAlpha in 0f..1f)
        // At least one label line is required. The default Int.MAX_VALUE places no practical cap
        // on line count.
        require(labelMaxLines >= 1)
    }
}
