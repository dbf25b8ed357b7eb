/*
 * Describes how native text is drawn: size, line height, weight, spacing, font family and italics,
 * with bad values rejected at construction.
 */
package garravan.ui.components

import garravan.ui.text.style.LineHeightStyle

data class NativeTextStyle(
    val sizeSp: Float = 14f,
    val lineHeightSp: Float? = null,
    val weight: Int = 400,
    val letterSpacing: Float = 0f,
    val letterSpacingSp: Float? = null,
    val includeFontPadding: Boolean? = false,
    val fontFamily: String = "sans-serif",
    val lineHeightStyle: LineHeightStyle? = null,
    val italic: Boolean = false
) {
    init {
        require(sizeSp.isFinite() && sizeSp > 0f)
        require(lineHeightSp == null || lineHeightSp.isFinite() && lineHeightSp > 0f)
        // Weight must lie in 1..1000 inclusive, so 0 or 1001 throws; letterSpacing may be negative
        // but not NaN or infinite.
        require(weight in 1..1000)
        require(letterSpacing.isFinite())
        require(letterSpacingSp == null || letterSpacingSp.isFinite())
        require(fontFamily.isNotBlank())
    }
}
