/*
 * Section header for the library list: a ViewGroup with a single label whose typography and colour
 * come from the current environment's theme. The label sits below a top gap of 28 dp, or 8 dp when
 * compactTop is set, and above an 8 dp bottom gap. onMeasure and onLayout both derive that top
 * gap, so the two must agree. Switching environments rebinds typography and requests a new layout.
 */
package garravan.ui.reverb;

import androidx.core.util.Pools;
import android.content.Context;
import android.view.ViewGroup;


import kotlin.math.MathKt;

import garravan.ui.text.NativeTypographyRole;
import garravan.ui.text.view.ParagraphView;

public final class ReverbLibraryHeaderView extends ViewGroup {
    public final ParagraphView label;
    public ReverbEnvironment environment;
    /**
     * Read by onMeasure and onLayout; assigning it has no side effect, so a new layout pass is
     * needed before it shows.
     */
    public boolean compactTop;

    public ReverbLibraryHeaderView(final Context context, final ReverbEnvironment environment) {
        super(context);
        this.environment = environment;
        label = environment.paragraph(
                context,
                "",
                NativeTypographyRole.LABEL_LARGE,
                environment.theme.palette.onSurfaceVariant);
        // Only this container is marked not important for accessibility; NO, unlike
        // NO_HIDE_DESCENDANTS, still lets the label be reported.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(label);
        bindTypography();
    }

    public void setEnvironment(final ReverbEnvironment environment) {
        // Compared by reference, so a distinct but equivalent environment still triggers a rebind.
        if (this.environment == environment) return;
        this.environment = environment;
        bindTypography();
    }

    public void bindTypography() {
        final ReverbTheme theme = environment.theme;
        label.setTypography(
                theme.appearance.getReadoutTypography().getLibraryHeader(),
                theme.density,
                (Pools.SimplePool) theme.fontResolver);
        label.animateTextColor(environment.theme.palette.onSurfaceVariant);
        // New typography can change the label's size, so the header must be measured again.
        requestLayout();
    }

    @Override public void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final float density = environment.theme.density.density;
        // With density 2.75 the top gap is round(28 * 2.75) = 77 px and the bottom gap round(8 *
        // 2.75) = 22 px, so the label's height spec is reduced by 99 px.
        final int top = MathKt.roundToInt((compactTop ? 8.0f : 28.0f) * density);
        final int bottom = MathKt.roundToInt(8.0f * density);
        label.measure(
                getChildMeasureSpec(widthMeasureSpec, 0, LayoutParams.WRAP_CONTENT),
                getChildMeasureSpec(heightMeasureSpec, top + bottom, LayoutParams.WRAP_CONTENT));
        final int measuredHeight = label.getMeasuredHeight() + top + bottom;
        setMeasuredDimension(
                resolveSize(label.getMeasuredWidth(), widthMeasureSpec),
                resolveSize(measuredHeight, heightMeasureSpec));
    }

    @Override public void onLayout(
            final boolean changed,
            final int left,
            final int top,
            final int right,
            final int bottom) {
        final boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
        // In right-to-left layouts the label is pushed against the trailing edge: a 400 px header
        // with a 150 px label puts it at x = 250.
        final int x = rtl ? getWidth() - label.getMeasuredWidth() : 0;
        // Must repeat the top gap from onMeasure exactly, otherwise the label is placed off the
        // height that was reserved for it.
        final int y = MathKt.roundToInt(
                (compactTop ? 8.0f : 28.0f) * environment.theme.density.density);
        label.layout(x, y, x + label.getMeasuredWidth(), y + label.getMeasuredHeight());
    }

    @Override public void onRtlPropertiesChanged(final int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        requestLayout();
    }
}
