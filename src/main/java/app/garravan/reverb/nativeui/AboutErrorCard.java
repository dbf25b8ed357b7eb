/*
 * Shows an error message in a tonal rounded group. The paragraph sits inside a body view that
 * applies the padding, and the group fills the card. setAppearance restyles the background,
 * typography and text color and requests a new layout; the constructor calls it too, so both paths
 * style the card the same way. Only the paragraph is left for accessibility services, and its
 * polite live region has changes announced without interrupting.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import kotlin.math.MathKt;

public final class AboutErrorCard extends ViewGroup {
    public final @NonNull ReverbGroupLayout group;
    public final @NonNull ParagraphView text;
    public @NonNull AboutContentAppearance appearance;

    public AboutErrorCard(@NonNull Context context, @NonNull AboutContentAppearance appearance) {
        super(context);
        this.appearance = appearance;
        group = new ReverbGroupLayout(context, 18.0f);
        text = new ParagraphView(
            context,
            this.appearance.getBodyMedium(),
            this.appearance.getDensity(),
            this.appearance.getFontResolver(),
            this.appearance.getPalette().onErrorContainer
        );
        text.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        var body = new AboutErrorCard$body$1(context, this);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        body.addView(text);
        group.content.addView(body, new ReverbGroupLayout.LayoutParams(-1, -2));
        addView(group);
        // Runs after the views are attached so the first measure already uses the palette and
        // typography.
        setAppearance(this.appearance);
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The card passes its specs straight to the group and adopts the group's size.
        group.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(group.getMeasuredWidth(), group.getMeasuredHeight());
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        group.layout(0, 0, getWidth(), getHeight());
    }

    public final int dp(float value) {
        // Rounds to whole pixels; at density 2.75, 8 dp becomes 22.
        return MathKt.roundToInt(value * appearance.getDensity().density);
    }

    public final void setAppearance(@NonNull AboutContentAppearance appearance) {
        this.appearance = appearance;
        // The background is the error-container color passed through aboutTonalColor with 8.0f.
        group.setPalette(
            ReverbAboutContentViewKt.aboutTonalColor(
                appearance.getPalette().errorContainer,
                appearance.getPalette(),
                8.0f
            ),
            0
        );
        text.setTypography(
            appearance.getBodyMedium(),
            appearance.getDensity(),
            appearance.getFontResolver()
        );
        text.setTextColor(appearance.getPalette().onErrorContainer);
        // Needed because the new typography or density can change the text height and the body
        // insets.
        requestLayout();
    }
}
