/*
 * How a paragraph's text looks: colour, font, size, tracking, decoration, line height and
 * direction. A value left Unspecified or null is taken from elsewhere: merge lets the other
 * style's set values win, and resolveDefaults fills what is still open.
 */
package garravan.ui.text

import garravan.ui.graphics.Color
import garravan.ui.text.font.FontFamily
import garravan.ui.text.font.FontStyle
import garravan.ui.text.font.FontSynthesis
import garravan.ui.text.font.FontWeight
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.text.style.TextDecoration
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.TextUnit
import garravan.ui.unit.isSpecified

data class TextStyle(
    @get:JvmName("getColor") val color: Color = Color.Unspecified,
    val fontSize: TextUnit = TextUnit.Unspecified,
    @JvmField val fontWeight: FontWeight? = null,
    @JvmField val fontStyle: FontStyle? = null,
    @JvmField val fontSynthesis: FontSynthesis? = null,
    @JvmField val fontFamily: FontFamily? = null,
    val letterSpacing: TextUnit = TextUnit.Unspecified,
    @JvmField val textDecoration: TextDecoration? = null,
    val lineHeight: TextUnit = TextUnit.Unspecified,
    @JvmField val platformStyle: PlatformTextStyle? = null,
    @JvmField val lineHeightStyle: LineHeightStyle? = null,
    @JvmField val layoutDirection: LayoutDirection? = null,
) {
    /** This style with every value that [other] sets put over it; a null [other] changes nothing. */
    fun merge(other: TextStyle?): TextStyle {
        if (other == null || other == Default) return this
        return TextStyle(
            color = if (other.color != Color.Unspecified) other.color else color,
            fontSize = if (other.fontSize.isSpecified) other.fontSize else fontSize,
            fontWeight = other.fontWeight ?: fontWeight,
            fontStyle = other.fontStyle ?: fontStyle,
            fontSynthesis = other.fontSynthesis ?: fontSynthesis,
            fontFamily = other.fontFamily ?: fontFamily,
            letterSpacing = if (other.letterSpacing.isSpecified) other.letterSpacing else letterSpacing,
            textDecoration = other.textDecoration ?: textDecoration,
            lineHeight = if (other.lineHeight.isSpecified) other.lineHeight else lineHeight,
            platformStyle = other.platformStyle ?: platformStyle,
            lineHeightStyle = other.lineHeightStyle ?: lineHeightStyle,
            layoutDirection = other.layoutDirection ?: layoutDirection,
        )
    }

    companion object {
        /** Nothing set. */
        @JvmField val Default = TextStyle()
    }
}
