/*
 * A line height span that passes height selection to a NativeLineHeightSpan and records which
 * ComponentLineHeightState owns it, so that owner can be found from the span. As a NoCopySpan it
 * is not carried over when the spanned text is copied. UpdateLayout makes adding or removing it
 * trigger a new text layout.
 */
package garravan.ui.components;

import android.graphics.Paint;
import android.text.NoCopySpan;
import android.text.style.LineHeightSpan;
import android.text.style.UpdateLayout;

import garravan.ui.text.NativeLineHeightSpan;
import garravan.ui.text.style.LineHeightStyle;

public final class OwnedLineHeightSpan implements LineHeightSpan, UpdateLayout, NoCopySpan, ComponentLineHeightMetadata {
    public final NativeLineHeightSpan delegate;
    public final ComponentLineHeightState owner;

    public OwnedLineHeightSpan(ComponentLineHeightState componentLineHeightState, float height, int mode, LineHeightStyle lineHeightStyle) {
        lineHeightStyle.getClass();
        this.owner = componentLineHeightState;
        this.delegate = new NativeLineHeightSpan(height, mode, lineHeightStyle, false, false);
    }

    @Override // android.text.style.LineHeightSpan
    public final void chooseHeight(CharSequence charSequence, int start, int end, int spanStartV, int lineHeight, Paint.FontMetricsInt fontMetricsInt) {
        charSequence.getClass();
        fontMetricsInt.getClass();
        // Adjusts the font metrics in place; this class adds no height logic of its own.
        this.delegate.chooseHeight(charSequence, start, end, spanStartV, lineHeight, fontMetricsInt);
    }

    @Override // garravan.ui.components.ComponentLineHeightMetadata
    public final ComponentLineHeightState getOwner() {
        return this.owner;
    }
}
