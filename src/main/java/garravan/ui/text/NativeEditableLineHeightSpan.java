/*
 * Stretches each line of an Android text layout to a fixed pixel height by rewriting the ascent
 * and descent that the layout passes to chooseHeight. The target values come once from
 * TextStyleKt.nativeEditorLineHeightMetrics and are cached in metrics. The style's trim setting
 * decides whether the first line's top and the last line's bottom keep the font's own values.
 */
package garravan.ui.text;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

import garravan.ui.text.style.LineHeightStyle;
import garravan.ui.text.style.LineHeightStyle.Alignment;
import garravan.ui.text.style.LineHeightStyle.Trim;

public final class NativeEditableLineHeightSpan implements LineHeightSpan {
    public final float heightPx;
    public final LineHeightStyle style;
    public NativeEditorLineHeightMetrics metrics;
    /**
     * A line counts as the last only when its end offset equals this value; it starts at 0, so it
     * has to hold the text's end offset before layout for bottom trimming to take effect.
     */
    public int endIndex;

    public NativeEditableLineHeightSpan(float heightPx, LineHeightStyle style) {
        this.heightPx = heightPx;
        this.style = style;
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int lineHeight,
                             Paint.FontMetricsInt fm) {

        // A zero or negative range, for example ascent 0 and descent 0, leaves the metrics
        // untouched and builds no cache.
        int lineHeightRange = fm.descent - fm.ascent;
        if (lineHeightRange <= 0) {
            return;
        }
        boolean isFirstLine = start == 0;
        boolean isLastLine = end == endIndex;
        LineHeightStyle style = this.style;
        LineHeightStyle.Trim trim = style.trim;
        boolean trimFirstLineTop = trim == LineHeightStyle.Trim.Both ||
                trim == LineHeightStyle.Trim.FirstLineTop;
        boolean trimLastLineBottom = trim == LineHeightStyle.Trim.Both ||
                trim == LineHeightStyle.Trim.LastLineBottom;

        // A single line trimmed on both edges keeps its font metrics.
        if (isFirstLine && isLastLine && trimFirstLineTop && trimLastLineBottom) {
            return;
        }

        var metrics = this.metrics;
        // Built from the font metrics of the first line that gets this far; later calls reuse it
        // without reading their own fm.
        if (metrics == null) {
            var alignment = style.alignment == LineHeightStyle.Alignment.Center
                    ? NativeTypographyLineHeightAlignment.CENTER
                    : NativeTypographyLineHeightAlignment.PROPORTIONAL;
            metrics = TextStyleKtKt.nativeEditorLineHeightMetrics(
                    fm.ascent,
                    fm.descent,
                    heightPx,
                    alignment,
                    false
            );
            this.metrics = metrics;
        }
        if (!isFirstLine || !trimFirstLineTop) {
            fm.ascent = metrics.ascent;
        }
        if (!isLastLine || !trimLastLineBottom) {
            fm.descent = metrics.descent;
        }
    }
}
