/*
 * Wraps a single content view and pads it by fixed dp insets on its start, top, end and bottom
 * sides. Measure and layout both convert the insets to pixels with the environment's text density.
 * For that reason, setting a new environment requests a layout. The content is measured within the
 * space left after the insets, and the wrapper's size is the content's size plus the insets.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

public final class SettingsInsetView extends ViewGroup {
    public final View content;

    /**
     * The insets are stored as bytes, so constructor values outside -128..127 wrap around.
     */
    public final byte startDp;

    public final byte topDp;

    public final byte endDp;

    public final byte bottomDp;

    public ReverbViewEnvironment environment;

    public final View getContent() {
        return this.content;
    }

    public final int dp(int value) {
        // Rounds dp times density to the nearest pixel; for example, 12 dp at density 2.75 gives
        // 33 px.
        return MathKt.roundToInt(value * this.environment.getTextDensity().density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int start = this.dp(this.startDp);
        // Only the start and top offsets place the content; the end and bottom insets matter only
        // during measuring.
        SettingsSectionLayoutsKt.placeLogical(this, this.content, start, this.dp(this.topDp));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int startPx = this.dp(this.startDp);
        int endPx = this.dp(this.endDp);
        int topPx = this.dp(this.topDp);
        int bottomPx = this.dp(this.bottomDp);
        int horizontalInsets = startPx + endPx;
        int verticalInsets = topPx + bottomPx;
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the child may take at most the parent's
        // space minus the insets.
        this.content
            .measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontalInsets, -2), ViewGroup.getChildMeasureSpec(heightMeasureSpec, verticalInsets, -2));
        this.setMeasuredDimension(
                View.resolveSize(this.content.getMeasuredWidth() + horizontalInsets, widthMeasureSpec),
              View.resolveSize(this.content.getMeasuredHeight() + verticalInsets, heightMeasureSpec)
        );
    }

    public final void setEnvironment(ReverbViewEnvironment value) {
        this.environment = value;
        this.requestLayout();
    }

    public SettingsInsetView(Context context, View content, int startDp, int topDp, int endDp, int bottomDp, ReverbViewEnvironment environment) {
        super(context);
        this.content = content;
        this.startDp = (byte)startDp;
        this.topDp = (byte)topDp;
        this.endDp = (byte)endDp;
        this.bottomDp = (byte)bottomDp;
        this.environment = environment;
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: accessibility skips the wrapper itself, while its
        // content stays reachable.
        this.setImportantForAccessibility(2);
        this.addView(this.content);
    }
}
