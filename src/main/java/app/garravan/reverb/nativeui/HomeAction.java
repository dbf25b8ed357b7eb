/*
 * Builds a button-like control around one HomeGlyph, which is sized to at most 25 density units,
 * centered, tinted from the environment palette and turned in 3D by a flip frame. bind stores the
 * destructive flag and flip frame, hands click state to the parent, then calls apply. apply picks
 * the glyph tint and the indication colour, then ends in applyTransform. onLayout also calls
 * apply, so the pivot is recomputed from the glyph's laid-out size.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function0;
import kotlin.math.MathKt;

/**
 * HomeAction is a clickable control showing a centered glyph.
 */
public final class HomeAction extends HomeClickable {
    public final HomeGlyph glyph;
    public ReverbHomeFlipFrame flip = new ReverbHomeFlipFrame(0.0F, 0.0F, 15);
    public boolean destructive;

    public HomeAction(@NonNull Context context, @NonNull ReverbViewEnvironment environment, @NonNull Function0 onClick, @NonNull ReverbIcon icon, @androidx.annotation.StringRes int descriptionResource) {
        super(context, environment, onClick, null);
        this.glyph = new HomeGlyph(context, environment, icon);
        this.glyph.setContentDescription(context.getString(descriptionResource));
        // The glyph's own constructor marks it not important for accessibility; this turns it back
        // on so the description set above is read out.
        this.glyph.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        this.addView(this.glyph);
    }

    @Override
    public final CharSequence getAccessibilityClassName() {
        return "android.widget.Button";
    }

    public final void bind(boolean enabled, boolean destructive, @NonNull ReverbHomeFlipFrame flip, @NonNull Function0 onClick) {
        this.destructive = destructive;
        this.flip = flip;
        this.bindClick(enabled, onClick);
        // Runs last so the tint and transform use the destructive flag and flip frame just stored.
        this.apply();
    }

    public final void apply() {
        NativeColorScheme palette = getCurrentEnvironment().getPalette();
        int tint = palette.onSurface;
        // Disabled wins over destructive: a disabled destructive action gets onSurfaceVariant at
        // 28% alpha, not the error colour.
        if (!isEnabled()) {
            tint = ReverbPaletteKt.reverbColorWithAlpha(0.28F, palette.onSurfaceVariant);
        } else if (this.destructive) {
            tint = palette.error;
        }
        // The drawable is only touched and redrawn when the tint changes, since apply also runs on
        // every layout.
        if (this.glyph.tint != tint) {
            this.glyph.tint = tint;
            this.glyph.drawable.setTint(tint);
            this.glyph.invalidate();
        }
        this.getIndication$app().updateColor(!this.isEnabled() ? ReverbPaletteKt.reverbColorWithAlpha(0.38F, palette.onSurface) : palette.onSurface);
        this.applyTransform();
    }

    public final void applyTransform() {
        this.glyph.setRotationY(this.flip.degrees);
        this.glyph.setPivotX((float) this.glyph.getWidth() * this.flip.pivotFractionX);
        this.glyph.setPivotY((float) this.glyph.getHeight() * 0.5F);
        this.glyph.setScaleY(this.flip.depthScale);
        // For example, density 2 at 420 dpi gives 2 × 24 × 420 = 20160.
        this.glyph.setCameraDistance(this.getCurrentEnvironment().getTextDensity().density * 24.0F * (float) this.getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = android.view.View.MeasureSpec.getSize(widthMeasureSpec);
        int height = android.view.View.MeasureSpec.getSize(heightMeasureSpec);
        this.setMeasuredDimension(width, height);
        // The glyph is capped at the control's size, so at density 2 a 40-pixel-wide control gets
        // a 40-pixel glyph instead of 50; both sides are measured in exact mode.
        int glyphWidth = Math.min(MathKt.roundToInt(this.getCurrentEnvironment().getTextDensity().density * 25.0F), width);
        int glyphHeight = Math.min(MathKt.roundToInt(25.0F * this.getCurrentEnvironment().getTextDensity().density), height);
        this.glyph.measure(android.view.View.MeasureSpec.makeMeasureSpec(glyphWidth, 1073741824), android.view.View.MeasureSpec.makeMeasureSpec(glyphHeight, 1073741824));
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // For example, a 48-pixel control with a 40-pixel glyph places it at x = 4.
        int x = MathKt.roundToInt(((float) this.getWidth() - (float) this.glyph.getMeasuredWidth()) / 2.0F);
        int y = MathKt.roundToInt(((float) this.getHeight() - (float) this.glyph.getMeasuredHeight()) / 2.0F);
        this.glyph.layout(x, y, x + this.glyph.getMeasuredWidth(), y + this.glyph.getMeasuredHeight());
        this.apply();
    }
}
