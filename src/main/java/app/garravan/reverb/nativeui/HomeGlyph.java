/*
 * Draws one ReverbIcon in a single tint, scaled by the environment's text density. The drawable is
 * rebuilt when the icon changes, or when a new environment brings a different density. A tint
 * change only recolours the drawable. Every rebuild or environment change copies the view's bounds
 * and layout direction onto the drawable and redraws.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import garravan.ui.reverb.ReverbIconDrawable;

/**
 * HomeGlyph draws a control's icon in a single tint.
 */
public final class HomeGlyph extends View {
    @NonNull
    public ReverbViewEnvironment environment;
    @NonNull
    public ReverbIcon icon;
    @NonNull
    public ReverbIconDrawable drawable;
    /**
     * Public and written directly by HomeAction.apply, which also tints the drawable itself.
     */
    public int tint;

    public HomeGlyph(@NonNull Context context, @NonNull ReverbViewEnvironment environment, @NonNull ReverbIcon icon) {
        super(context);
        this.environment = environment;
        this.icon = icon;
        this.tint = environment.getPalette().onSurface;
        this.drawable = new ReverbIconDrawable(this.icon, this.environment.getTextDensity().density, this.tint);
        // Hidden from accessibility by default; HomeAction re-enables it on its own glyph.
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    public final void setEnvironment(@NonNull ReverbViewEnvironment value) {
        // A new drawable is only built when density differs, keeping the current icon and tint;
        // otherwise the old drawable is reused.
        if (value.getTextDensity().density != this.environment.getTextDensity().density) {
            this.drawable = new ReverbIconDrawable(this.icon, value.getTextDensity().density, this.tint);
        }
        this.environment = value;
        this.drawable.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.drawable.setLayoutDirection(this.getLayoutDirection());
        this.invalidate();
    }

    /**
     * Swaps the icon, rebuilding the drawable with the current density and tint; the same icon is
     * a no-op.
     */
    public final void setIcon(@NonNull ReverbIcon value) {
        if (value == this.icon) {
            return;
        }
        this.icon = value;
        this.drawable = new ReverbIconDrawable(value, this.environment.getTextDensity().density, this.tint);
        // The new drawable is given the current size here, because onSizeChanged only runs on the
        // next resize.
        this.drawable.setBounds(0, 0, this.getWidth(), this.getHeight());
        this.drawable.setLayoutDirection(this.getLayoutDirection());
        this.invalidate();
    }

    /**
     * Recolours the drawable; the same tint is a no-op.
     */
    public final void setTint(int value) {
        if (value == this.tint) {
            return;
        }
        this.tint = value;
        this.drawable.setTint(value);
        this.invalidate();
    }

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        // Keeps the drawable's layout direction in step so direction-aware icons redraw correctly.
        this.drawable.setLayoutDirection(layoutDirection);
        this.invalidate();
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.drawable.setBounds(0, 0, width, height);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        this.drawable.draw(canvas);
    }
}
