/*
 * Draws one fixed icon as a decorative view that is hidden from accessibility and exempt from
 * forced dark mode on API 29 and above. The drawable is first built for the environment's density
 * and onSurface color. bind swaps in a new environment, rebuilding the drawable only when the
 * density changes, and reapplies tint, layout direction and bounds before redrawing.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import garravan.ui.reverb.ReverbIconDrawable;

public final class PlayerGlyph extends View {
    public ReverbViewEnvironment environment;
    public final ReverbIcon glyph;
    public ReverbIconDrawable drawable;

    public PlayerGlyph(Context context, ReverbViewEnvironment environment, ReverbIcon glyph) {
        super(context);
        this.environment = environment;
        this.glyph = glyph;
        drawable = new ReverbIconDrawable(glyph, this.environment.getTextDensity().density, this.environment.getPalette().onSurface);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PlayerGlyphForceDarkHelper.disableForceDark(this);
        }
    }

    public final void bind(ReverbViewEnvironment next, int tint) {
        // Density is fixed when the drawable is created, so a density change needs a new drawable;
        // otherwise the existing one is reused.
        if (next.getTextDensity().density != environment.getTextDensity().density) {
            drawable = new ReverbIconDrawable(glyph, next.getTextDensity().density, tint);
        }
        environment = next;
        drawable.setTint(tint);
        drawable.setLayoutDirection(getLayoutDirection());
        drawable.setBounds(0, 0, getWidth(), getHeight());
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        drawable.draw(canvas);
    }

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        drawable.setLayoutDirection(layoutDirection);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Keeps the drawable filling the whole view as its size changes.
        drawable.setBounds(0, 0, width, height);
    }
}
