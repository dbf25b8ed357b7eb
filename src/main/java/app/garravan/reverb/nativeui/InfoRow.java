/*
 * Builds one labelled value card: a label with one trailing colon removed, stacked above a value
 * line inside a ReverbGroupLayout surface coloured from the environment palette. An inner group
 * holds the two texts and measures them against the surface width less 14dp each side and 11dp
 * above and below, with a 2dp gap. It places them from the start edge, mirrored in right-to-left
 * layout. The outer row passes its specs straight to the surface and fills its bounds with it, and
 * dp scales by the environment's text density.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.RangeEndpointActionKt;
import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.math.MathKt;
import kotlin.text.StringsKt;

public final class InfoRow extends ViewGroup {
    public final ReverbGroupLayout surface;
    public final ParagraphView label;
    public final ParagraphView value;
    public ReverbViewEnvironment environment;

    public InfoRow(Context context, ReverbViewEnvironment reverbViewEnvironment, String str, String str2) {
        super(context);
        // Each getClass call throws on a null environment, label or value before any field is set.
        reverbViewEnvironment.getClass();
        str.getClass();
        str2.getClass();
        this.environment = reverbViewEnvironment;
        surface = new ReverbGroupLayout(context, 14.0f);
        // For example "Status:" becomes "Status"; text without a trailing colon is kept as is.
        label = this.environment.paragraph(context, StringsKt.removeSuffix(str, ":"), ReverbTextRole.LABEL_MEDIUM, this.environment.getPalette().onSurfaceVariant);
        value = this.environment.paragraph(context, str2, ReverbTextRole.BODY_MEDIUM, this.environment.getPalette().onSurface);
        ViewGroup viewGroup = new ViewGroup(context) {

            public final void placeText(View view, int left, int top) {
                // In RTL the start offset is mirrored from the right edge.
                if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                    // For example a 300px-wide group, a left offset of 28 and a 100px child give
                    // 300 − 28 − 100 = 172.
                    left = (getWidth() - left) - view.getMeasuredWidth();
                }
                FileProvider$$ExternalSyntheticOutline0.m(top, left, top, view.getMeasuredWidth() + left, view);
            }

            {
                // The value 2 is the platform's not-important setting, so the group stays out of
                // accessibility while label and value are still reported.
                setImportantForAccessibility(2);
                addView(label);
                addView(value);
            }

            @Override
            public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int size = View.MeasureSpec.getSize(widthMeasureSpec);

                View view = value;
                View view2 = label;
                // Text width budget, e.g. 360 − 28 − 28 = 304 at density 2.
                int infoAtMost = RangeEndpointActionKt.infoAtMost(Math.max(0, size - dp(14.0f) - dp(14.0f)));
                int iDp = dp(11.0f);
                // Mode 0 is UNSPECIFIED; otherwise the height budget is the spec size less 11dp
                // top and bottom padding.
                int infoAtMost2 = View.MeasureSpec.getMode(heightMeasureSpec) != 0
                        ? Math.max(0, View.MeasureSpec.getSize(heightMeasureSpec) - iDp - iDp)
                        : Integer.MAX_VALUE;
                view2.measure(infoAtMost, View.MeasureSpec.getMode(heightMeasureSpec) != 0
                        ? RangeEndpointActionKt.infoAtMost(infoAtMost2)
                        : heightMeasureSpec);
                // Height left for the gap and the value once the label is measured.
                int measuredHeight = infoAtMost2 - view2.getMeasuredHeight();
                // The 2dp gap shrinks to fit the space left and never goes negative.
                int infoAtMost3 = View.MeasureSpec.getMode(heightMeasureSpec) != 0
                        ? Math.min(dp(2.0f), Math.max(0, measuredHeight))
                        : dp(2.0f);
                view.measure(infoAtMost, View.MeasureSpec.getMode(heightMeasureSpec) != 0
                        ? RangeEndpointActionKt.infoAtMost(Math.max(0, measuredHeight - infoAtMost3))
                        : heightMeasureSpec);
                // For example at density 2 with a 200px bound, the budget is 156; a 40px label
                // leaves 116, the gap stays 4, and a 60px value gives a height of 22 + 40 + 22 + 4
                // + 60 = 148.
                setMeasuredDimension(
                        View.resolveSize(size, widthMeasureSpec),
                        View.resolveSize(iDp + view2.getMeasuredHeight() + iDp + infoAtMost3 + view.getMeasuredHeight(), heightMeasureSpec));
            }

            @Override
            public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
                int dp = dp(14.0f);
                int dp2 = dp(11.0f);
                int measuredHeight = label.getMeasuredHeight() + dp2;
                // The value starts below the label after the top padding and a full 2dp gap.
                int measuredHeight2 = dp(2.0f) + measuredHeight;
                placeText(label, dp, dp2);
                placeText(value, dp, measuredHeight2);
            }
        };
        setImportantForAccessibility(2);
        surface.setPalette(this.environment.getPalette().surfaceContainerHighest, 0);
        // The inner group matches the surface width and wraps its content height.
        surface.content.addView(viewGroup, new ReverbGroupLayout.LayoutParams(-1, -2));
        addView(surface);
    }

    public final int dp(float f) {
        return MathKt.roundToInt(environment.getTextDensity().density * f);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        surface.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The surface gets this row's specs unchanged, and the row takes whatever size it reports.
        surface.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(surface.getMeasuredWidth(), surface.getMeasuredHeight());
    }
}
