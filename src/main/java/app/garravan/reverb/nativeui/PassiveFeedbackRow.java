/*
 * Shows a message inside a row with padding of 16 dp at the start, 8 dp at the end and 8 dp above
 * and below. All padding is converted with the density of the current environment. The text child
 * announces changes politely to accessibility services, while the row itself is left out of the
 * accessibility tree. bind swaps the environment, restyles the paragraph and sets the message, and
 * later measuring and layout use that environment's density.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.text.view.ParagraphView;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

import kotlin.math.MathKt;

public final class PassiveFeedbackRow extends ViewGroup {
    public final ParagraphView text;
    public ReverbViewEnvironment environment;

    public PassiveFeedbackRow(@androidx.annotation.NonNull Context context, @androidx.annotation.NonNull ReverbViewEnvironment environment) {
        super(context);
        this.environment = environment;
        // Starts with empty text in the palette's onSurface colour; bind replaces both.
        text = environment.paragraph(
                context, "", ReverbTextRole.BODY_MEDIUM, environment.getPalette().onSurface);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        text.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        addView(text);
    }

    /** Shows the message in the given colour, restyled from the environment. */
    public void bind(String message, int color, ReverbViewEnvironment environment) {
        this.environment = environment;
        environment.bindParagraphStyle(text, ReverbTextRole.BODY_MEDIUM, color);
        text.setText(message);
    }

    /**
     * Rounds dp to pixels with the latest environment's text density, so values change after bind
     * passes a different environment.
     */
    public int dp(float value) {
        return MathKt.roundToInt(value * environment.getTextDensity().density);
    }

    @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int start = dp(16.0f);
        // In right-to-left layouts the text is mirrored so its far edge sits 16 dp from the right
        // edge, e.g. width 400, 16 dp = 32 px and text width 200 give start 168.
        if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            start = getWidth() - start - text.getMeasuredWidth();
        }
        int contentHeight = getHeight() - dp(8.0f) - dp(8.0f);
        // Vertically centres the text inside the padded content area.
        int y = FileProvider$$ExternalSyntheticOutline0.m(contentHeight - text.getMeasuredHeight(), 2.0f, dp(8.0f));
        text.layout(start, y, start + text.getMeasuredWidth(), y + text.getMeasuredHeight());
    }
    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        boolean exact = MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED;
        // Any bounded height mode, not only EXACTLY, gives the text an AT_MOST limit of the height
        // minus both vertical insets, clamped at 0; an unspecified height lets the text choose.
        int contentHeight = exact ? Math.max(0, MeasureSpec.getSize(heightMeasureSpec) - dp(8.0f) - dp(8.0f)) : 0;
        // Text width is forced to the row width minus 16 dp start and 8 dp end, e.g. 400 px at
        // density 2 leaves 352 px. The same width applies in RTL, where the larger gap moves to
        // the right.
        text.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, width - dp(16.0f) - dp(8.0f)), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(contentHeight, exact ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED)
        );
        // Width always takes the spec size, even when unspecified. Height is the text height plus
        // 16 dp, resolved against the parent's height spec.
        setMeasuredDimension(
                width,
                View.resolveSize(
                        dp(8.0f) + text.getMeasuredHeight() + dp(8.0f),
                        heightMeasureSpec
                )
        );
    }
}
