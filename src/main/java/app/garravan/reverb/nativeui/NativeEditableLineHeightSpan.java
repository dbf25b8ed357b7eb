/*
 * Applies a fixed line height to editable text by rewriting the ascent and descent that the text
 * layout passes to chooseHeight for each line. The adjusted ascent and descent are computed once,
 * from the first suitable line's font metrics, the target height and the style's alignment, then
 * cached in metrics and reused. endIndex must hold the text's end offset so that the last line can
 * be recognized. The style's trim setting keeps the font's own top on the first line and its own
 * bottom on the last line.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

import garravan.ui.text.style.LineHeightStyle;

public final class NativeEditableLineHeightSpan implements LineHeightSpan {
    public final float heightPx;
    public final LineHeightStyle style;
    /**
     * End offset of the text; a line ending exactly here is treated as the last line.
     */
    public int endIndex;
    public ReverbLineHeightMetrics metrics;

    public NativeEditableLineHeightSpan(float heightPx, LineHeightStyle style) {
        this.heightPx = heightPx;
        this.style = style;
    }

    @Override
    public final void chooseHeight(CharSequence text, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fontMetrics) {
        boolean trimTop;
        boolean trimBottom;
        // A font with zero or negative height gives nothing to scale, so the line keeps its
        // metrics.
        if (fontMetrics.descent - fontMetrics.ascent <= 0) {
            return;
        }
        final boolean isFirstLine = start == 0;
        final boolean isLastLine = end == endIndex;
        final LineHeightStyle.Trim trim = style.trim;
        trimTop = trim == LineHeightStyle.Trim.Both || trim == LineHeightStyle.Trim.FirstLineTop;
        trimBottom = trim == LineHeightStyle.Trim.Both || trim == LineHeightStyle.Trim.LastLineBottom;
        // A single line trimmed at both ends keeps the font's own metrics.
        if (isFirstLine && isLastLine && trimTop && trimBottom) {
            return;
        }
        // Nothing in this class clears metrics, so once set it serves every later line, whatever
        // font metrics those lines report.
        var trimmedMetrics = metrics;
        if (trimmedMetrics == null) {
            var alignment = style.alignment == LineHeightStyle.Alignment.Center
                ? ReverbLineHeightAlignment.CENTER
                : ReverbLineHeightAlignment.PROPORTIONAL;
            trimmedMetrics = ReverbTextStyleKt.reverbLineHeightMetrics(
                fontMetrics.ascent,
                fontMetrics.descent,
                heightPx,
                alignment,
                false
            );
            metrics = trimmedMetrics;
        }
        // Only trimmed edges keep the font value: with Trim.FirstLineTop, the first line keeps its
        // own ascent, and every other line gets the computed one.
        if (!isFirstLine || !trimTop) {
            fontMetrics.ascent = trimmedMetrics.ascent;
        }
        if (!isLastLine || !trimBottom) {
            fontMetrics.descent = trimmedMetrics.descent;
        }
    }
}
