/*
 * Replaces a line's font ascent and descent with metrics computed for the target heightPx using
 * proportional alignment. The first line takes firstAscent and the last line takes lastDescent. A
 * line counts as last only when its end index equals endIndex, so callers must set endIndex to the
 * text's end. The metrics are computed lazily from the first adjusted line's font metrics and then
 * cached for every later call.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

public final class RetentionLineHeightSpan implements LineHeightSpan {
    public final float heightPx;
    public ReverbLineHeightMetrics metrics;
    public int endIndex;

    public RetentionLineHeightSpan(float heightPx) {
        this.heightPx = heightPx;
    }

    @Override
    public void chooseHeight(CharSequence charSequence,
                             int startIndex,
                             int lastIndex,
                             int spanStartVertical,
                             int lineHeight,
                             Paint.FontMetricsInt fontMetricsInt) {

        int rasterHeight = fontMetricsInt.descent - fontMetricsInt.ascent;
        // With a zero or negative font height, the line's metrics are left untouched.
        if (rasterHeight <= 0) {
            return;
        }
        boolean firstLine = startIndex == 0;
        boolean lastLine = lastIndex == endIndex;
        // A single line that is both first and last is left as the font gives it. Every other line
        // is adjusted.
        if (!firstLine || !lastLine) {
            ReverbLineHeightMetrics metrics = this.metrics;
            // Once cached, these metrics are reused even if a later line has different font
            // metrics.
            if (metrics == null) {
                metrics = ReverbTextStyleKt.reverbLineHeightMetrics(fontMetricsInt.ascent, fontMetricsInt.descent,
                        heightPx, ReverbLineHeightAlignment.PROPORTIONAL, true);
                this.metrics = metrics;
            }
            fontMetricsInt.ascent = firstLine ? metrics.firstAscent :  metrics.ascent;
            fontMetricsInt.descent = lastLine ? metrics.lastDescent : metrics.descent;
        }
    }
}
