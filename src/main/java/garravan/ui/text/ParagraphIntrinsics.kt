/*
 * Measures one plain-text string in a TextStyle, with unset values filled by resolveDefaults. It
 * sets up the TextPaint (size, typeface, tracking), puts a NativeLineHeightSpan over the whole text
 * when the style has a line height, and works out the text direction, the boring-layout metrics
 * and the widest word and whole-line widths that a Paragraph needs.
 */
package garravan.ui.text

import android.graphics.Paint
import android.text.BoringLayout
import android.text.Layout
import android.text.SpannableString
import android.text.Spanned
import android.text.TextDirectionHeuristic
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import androidx.core.util.Pools
import garravan.ui.text.font.PlatformFontResolver
import garravan.ui.text.style.LineHeightStyle
import garravan.ui.unit.DensityWithConverter
import garravan.ui.unit.LayoutDirection
import garravan.ui.unit.TextUnit
import garravan.ui.unit.TextUnitType
import garravan.ui.unit.isSpecified
import java.text.BreakIterator
import kotlin.math.ceil

open class ParagraphIntrinsics(
    text: String,
    style: TextStyle,
    density: DensityWithConverter,
    fontFamilyCache: Pools.SimplePool<*>?,
) {
    val paint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    val measuredText: CharSequence
    val direction: TextDirectionHeuristic
    val boringMetrics: BoringLayout.Metrics?

    /** Width of the text on one line. */
    val maxIntrinsicWidth: Float

    /** Width of its widest unbreakable piece. */
    val minIntrinsicWidth: Float

    init {
        val resolved = style.resolveDefaults(style.layoutDirection ?: LayoutDirection.Ltr)
        direction = if (resolved.layoutDirection == LayoutDirection.Rtl) {
            TextDirectionHeuristics.FIRSTSTRONG_RTL
        } else {
            TextDirectionHeuristics.FIRSTSTRONG_LTR
        }
        paint.textSize = toPx(resolved.fontSize, density, 0f)
        paint.typeface = (fontFamilyCache as PlatformFontResolver).resolve(
            resolved.fontFamily,
            resolved.fontWeight!!,
            resolved.fontStyle!!,
            resolved.fontSynthesis!!,
        ).value
        // The paint takes tracking in ems.
        paint.letterSpacing = if (paint.textSize == 0f) 0f else toPx(resolved.letterSpacing, density, paint.textSize) / paint.textSize
        measuredText = if (resolved.lineHeight.isSpecified) {
            val trim = (resolved.lineHeightStyle ?: LineHeightStyle.Default).trim
            SpannableString(text).apply {
                setSpan(
                    NativeLineHeightSpan(
                        toPx(resolved.lineHeight, density, paint.textSize),
                        text.length,
                        resolved.lineHeightStyle ?: LineHeightStyle.Default,
                        trim == LineHeightStyle.Trim.FirstLineTop || trim == LineHeightStyle.Trim.Both,
                        trim == LineHeightStyle.Trim.LastLineBottom || trim == LineHeightStyle.Trim.Both,
                    ),
                    0,
                    text.length,
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE,
                )
            }
        } else {
            text
        }
        boringMetrics = BoringLayout.isBoring(measuredText, paint)
        // With tracking, the line breaker's sum of advances can come out a hair above the desired
        // width, which would ellipsize a text laid out at exactly that width; half a pixel more
        // keeps it whole.
        maxIntrinsicWidth = (boringMetrics?.width?.toFloat() ?: ceil(Layout.getDesiredWidth(measuredText, paint))) +
            if (paint.letterSpacing != 0f && text.isNotEmpty()) 0.5f else 0f
        var widest = 0f
        val breaks = BreakIterator.getLineInstance()
        breaks.setText(text)
        var start = breaks.first()
        var end = breaks.next()
        while (end != BreakIterator.DONE) {
            widest = maxOf(widest, Layout.getDesiredWidth(measuredText, start, end, paint))
            start = end
            end = breaks.next()
        }
        minIntrinsicWidth = widest
    }

    // An em length is relative to the font size, an sp length goes through the density.
    private fun toPx(unit: TextUnit, density: DensityWithConverter, fontSize: Float): Float =
        if (unit.type == TextUnitType.Em) unit.value * fontSize else with(density) { unit.toPx() }
}
