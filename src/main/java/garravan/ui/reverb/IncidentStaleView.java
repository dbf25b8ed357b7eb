/*
 * A view group holding one paragraph of stale-state text, styled from the card appearance with
 * bodyMedium and the onSurfaceVariant colour. The text sits 4 dp below the top, with 4 dp left
 * below it, at the start edge for the layout direction.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

import garravan.ui.text.view.ParagraphView;

public final class IncidentStaleView extends ViewGroup {
    public IncidentCardAppearance appearance;
    public final ParagraphView text;

    public IncidentStaleView(final Context context, final IncidentCardAppearance a, final String staleText) {
        super(context);
        this.appearance = a;
        this.text = new ParagraphView(
        context,
        a.bodyMedium,
        appearance.density,
        appearance.fontResolver,
        appearance.palette.onSurfaceVariant);
        this.text.setText(staleText);
        addView(text);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int inset = MathKt.roundToInt(appearance.density.density * 4.0F);
        // The text may be as wide as the available width and as tall as it needs. The height is
        // the text height plus twice the inset, so 40 px of text at density 2 gives 56 px.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        text.measure(widthSpec, heightSpec);
        setMeasuredDimension(View.resolveSize(text.getMeasuredWidth(), widthMeasureSpec), inset * 2 + text.getMeasuredHeight());
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        final ParagraphView childAt = text;
        final int inset = MathKt.roundToInt(appearance.density.density * 4);
        // Layout direction 1 is RTL, so in that case the text is aligned to the right edge.
        final int textLeft = (getLayoutDirection() == 1) ? (getWidth() - childAt.getMeasuredWidth()) : 0;
        childAt.layout(textLeft, inset, textLeft + childAt.getMeasuredWidth(), inset + childAt.getMeasuredHeight());
    }
}
