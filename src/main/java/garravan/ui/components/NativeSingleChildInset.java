/*
 * A ViewGroup that holds one ParagraphView and pads it by four insets given in dp, each 16 by
 * default. The insets are converted through the density of the visual environment. onMeasure gives
 * the child the parent's space minus the insets and sizes itself to fit the child plus the insets.
 * onLayout places the child at the start and top insets, mirrored for right-to-left layout.
 * setEnvironment swaps the density source and asks for a new layout.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class NativeSingleChildInset extends ViewGroup {
    public final ParagraphView content;
    /**
     * dp() casts this to ReverbEnvironment, so the environment must be of that type or every
     * measure and layout will fail.
     */
    public NativeSettingsVisualEnvironment environment;
    /**
     * The inset fields are bytes, so each inset is limited to -128..127 dp.
     */
    public byte startDp;
    public byte topDp;
    public byte endDp;
    public byte bottomDp;

    public NativeSingleChildInset(Context context, ParagraphView view, NativeSettingsVisualEnvironment nativeSettingsVisualEnvironment) {
        super(context);
        this.content = view;
        this.startDp = (byte) 16;
        this.topDp = (byte) 16;
        this.endDp = (byte) 16;
        this.bottomDp = (byte) 16;
        this.environment = nativeSettingsVisualEnvironment;
        // Constant 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which skips this container itself but
        // still exposes its child.
        setImportantForAccessibility(2);
        addView(view);
    }

    public final int dp(int dp) {
        // The result is dp times density, rounded and clamped to ±16777215; for example 16dp at
        // density 2.75 gives 44px.
        return RangesKt.coerceIn(MathKt.roundToInt(((float) dp) * ((DensityWithConverter) ((ReverbEnvironment) this.environment).theme.density).density), -16777215, 16777215);
    }

    public final View getContent() {
        return this.content;
    }

    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int leftInset = dp(this.startDp);
        int horizontalInset = leftInset + dp(this.endDp);
        int topInset = dp(this.topDp);
        int verticalInset = topInset + dp(this.bottomDp);
        // A size hint of -2 is WRAP_CONTENT, so the child may be up to the parent's space minus
        // the insets on each axis.
        this.content.measure(ViewGroup.getChildMeasureSpec(widthMeasureSpec, horizontalInset, -2), ViewGroup.getChildMeasureSpec(heightMeasureSpec, verticalInset, -2));
        // Child size plus insets is clamped to 0..16777215, which fits the measured-size bits, and
        // resolveSize then applies the parent's spec.
        setMeasuredDimension(View.resolveSize(RangesKt.coerceIn(this.content.getMeasuredWidth() + horizontalInset, 0, 16777215), widthMeasureSpec), View.resolveSize(RangesKt.coerceIn(this.content.getMeasuredHeight() + verticalInset, 0, 16777215), heightMeasureSpec));
    }

    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int startInset = dp(this.startDp);
        int topInset = dp(this.topDp);
        // Direction 1 is right-to-left; for example, a width of 300, a start inset of 32px and a
        // 200px child give a left edge of 300 - 32 - 200 = 68.
        if (getLayoutDirection() == 1) {
            startInset = (getWidth() - startInset) - this.content.getMeasuredWidth();
        }
        this.content.layout(startInset, topInset, this.content.getMeasuredWidth() + startInset, this.content.getMeasuredHeight() + topInset);
    }

    /**
     * A new environment can change density and so every inset in pixels, so the layout is redone.
     */
    public final void setEnvironment(NativeSettingsVisualEnvironment nativeSettingsVisualEnvironment) {
        this.environment = nativeSettingsVisualEnvironment;
        requestLayout();
    }
}
