/*
 * Shows one line of stale-incident text from the card appearance's body style in the
 * onSurfaceVariant colour. The text gets 4 density units of padding above and below. It is placed
 * at the start edge, which is the right edge in right-to-left layout. The whole view is hidden
 * from accessibility.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import app.garravan.reverb.R;

import kotlin.math.MathKt;

public final class IncidentStaleView extends ViewGroup {
    @NonNull
    public final ParagraphView text;
    @NonNull
    public IncidentCardAppearance appearance;

    public IncidentStaleView(@NonNull Context context, @NonNull IncidentCardAppearance appearance) {
        super(context);
        this.appearance = appearance;
        ParagraphView text = new ParagraphView(context, this.appearance.bodyMedium, this.appearance.density, this.appearance.fontResolver, this.appearance.palette.onSurfaceVariant);
        text.setText(context.getString(R.string.incidents_stale));
        this.text = text;
        this.addView(this.text);
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pad = MathKt.roundToInt(this.appearance.density.density * 4.0F);
        int unspecified = MeasureSpec.makeMeasureSpec(0, 0);
        // The text may be up to the offered width and any height it needs.
        this.text.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), Integer.MIN_VALUE), unspecified);
        // The height ignores the parent's spec: at density 3 the padding is 12, so 40 pixels of
        // text gives a 64-pixel view.
        this.setMeasuredDimension(View.resolveSize(this.text.getMeasuredWidth(), widthMeasureSpec), pad * 2 + this.text.getMeasuredHeight());
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Must match the padding used in onMeasure, or the text would overflow the measured
        // height.
        int pad = MathKt.roundToInt(this.appearance.density.density * 4.0F);
        // Direction 1 is right-to-left, so the text is pushed to the right edge.
        int x = this.getLayoutDirection() == 1 ? this.getWidth() - this.text.getMeasuredWidth() : 0;
        this.text.layout(x, pad, this.text.getMeasuredWidth() + x, this.text.getMeasuredHeight() + pad);
    }
}
