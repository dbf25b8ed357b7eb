/*
 * Gives every line of a layout the height `height` (pixels) by rewriting the ascent and descent
 * that the layout passes to chooseHeight. The target values come once, from the first line's font
 * metrics, through nativeEditorLineHeightMetrics. trimFirst keeps the font's own top on the first
 * line and trimLast its own bottom on the line ending at endIndex. firstAscentDiff and
 * lastDescentDiff are negative by as much as those edges moved inward, which Paragraph adds back as
 * padding so no glyph is cut.
 */
package garravan.ui.text

import android.graphics.Paint
import android.text.style.LineHeightSpan
import garravan.ui.text.style.LineHeightStyle

class NativeLineHeightSpan(
    val height: Float,
    val endIndex: Int,
    val style: LineHeightStyle,
    val trimFirst: Boolean,
    val trimLast: Boolean = trimFirst,
) : LineHeightSpan {
    private var metrics: NativeEditorLineHeightMetrics? = null
    var firstAscentDiff = 0
        private set
    var lastDescentDiff = 0
        private set

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanstartv: Int,
        lineHeight: Int,
        fm: Paint.FontMetricsInt,
    ) {
        if (fm.descent - fm.ascent <= 0) return
        val firstLine = start == 0
        val lastLine = end == endIndex
        // A single line trimmed at both edges keeps the font's metrics.
        if (firstLine && lastLine && trimFirst && trimLast) return
        val target = metrics ?: nativeEditorLineHeightMetrics(
            fm.ascent,
            fm.descent,
            height,
            if (style.alignment == LineHeightStyle.Alignment.Center) {
                NativeTypographyLineHeightAlignment.CENTER
            } else {
                NativeTypographyLineHeightAlignment.PROPORTIONAL
            },
            false,
        ).also {
            metrics = it
            firstAscentDiff = if (trimFirst) 0 else fm.ascent - it.ascent
            lastDescentDiff = if (trimLast) 0 else it.descent - fm.descent
        }
        if (!firstLine || !trimFirst) fm.ascent = target.ascent
        if (!lastLine || !trimLast) fm.descent = target.descent
    }
}
