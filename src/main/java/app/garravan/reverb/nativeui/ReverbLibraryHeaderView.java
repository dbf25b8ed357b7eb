/*
 * Lays out a single text label as a library section header, with a top gap chosen by compactTop
 * and a fixed 8dp gap below it. The label's typography and onSurfaceVariant color come from the
 * environment, once in the constructor and again whenever setEnvironment receives a different
 * instance. onMeasure and onLayout each compute the top gap from the same density and flag, so the
 * measured height and the label's placement agree. The group marks itself as not important for
 * accessibility.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import kotlin.math.MathKt;

public final class ReverbLibraryHeaderView extends ViewGroup {
    /**
     * Assign this through setEnvironment, since writing the field directly skips rebinding the
     * label's typography and color.
     */
    public ReverbViewEnvironment environment;

    /**
     * Read by both onMeasure and onLayout, so a change takes effect only after a new layout pass
     * is requested.
     */
    public boolean compactTop;

    public final ParagraphView label;

    public ReverbLibraryHeaderView(Context context, ReverbViewEnvironment environment) {
        super(context);
        this.environment = environment;
        // The label starts with empty text, and bindTheme applies the header text style right
        // after it is added.
        label = environment.paragraph(
                context,
                "",
                ReverbTextRole.LABEL_LARGE,
                this.environment.palette.onSurfaceVariant
        );
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(label);
        bindTheme();
        requestLayout();
    }

    /**
     * Resets both typography and color, so a new palette or text density fully reaches the label.
     */
    private void bindTheme() {
        label.setTypography(
                ReverbLibraryHeaderViewKt.libraryHeaderTextStyle,
                environment.textDensity,
                environment.sharedFontResolver
        );
        label.setTextColor(environment.palette.onSurfaceVariant);
    }

    public final void setEnvironment(ReverbViewEnvironment environment) {
        // A check by identity: passing the same instance does no rebind and no relayout.
        if (this.environment == environment) return;
        this.environment = environment;
        bindTheme();
        requestLayout();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // In RTL the label hugs the right edge. For example, a width of 300 and a label of 120
        // give a left of 180.
        int labelLeft = getLayoutDirection() == LAYOUT_DIRECTION_RTL
                ? getWidth() - label.getMeasuredWidth()
                : 0;
        // Compact headers sit 8dp below the top edge, regular ones 28dp.
        int targetY = MathKt.roundToInt((compactTop ? 8 : 28) * environment.textDensity.density);
        // At density 2.5 a regular header puts the label's top at 70px, and a compact one at 20px.
        label.layout(
                labelLeft,
                targetY,
                labelLeft + label.getMeasuredWidth(),
                targetY + label.getMeasuredHeight()
        );
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int topPadding = MathKt.roundToInt((compactTop ? 8 : 28) * environment.textDensity.density);
        int afterPadding = MathKt.roundToInt(8 * environment.textDensity.density);
        // Both gaps are taken off the available height, so the label is measured to fit between
        // them.
        label.measure(
                getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT),
                getChildMeasureSpec(heightMeasureSpec, topPadding + afterPadding, LayoutParams.WRAP_CONTENT)
        );
        // At density 2 a regular header with a 40px label wants 56 + 16 + 40 = 112px, which
        // resolveSize then clamps to the parent's spec.
        setMeasuredDimension(
                View.resolveSize(label.getMeasuredWidth(), widthMeasureSpec),
                View.resolveSize(topPadding + afterPadding + label.getMeasuredHeight(), heightMeasureSpec)
        );
    }

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        // The label's left edge depends on direction, so a change of direction needs a new layout.
        super.onRtlPropertiesChanged(layoutDirection);
        requestLayout();
    }
}
