/*
 * ViewGroup that shows the library icon on a rounded surface: a ReverbGroupLayout fills this view
 * and holds the glyph at full size. bind applies an environment's palette and density. The
 * constructor calls it once, so the initial tint and surface colors come through the same path as
 * later updates.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.components.NativeColorScheme;

import android.content.Context;
import android.view.ViewGroup;
import garravan.ui.reverb.ReverbIconDrawable;

public final class LibraryEmptySymbol extends ViewGroup {
    public ReverbViewEnvironment environment;
    public final LibraryEmptySymbol$glyph$1 glyph;
    public final ReverbGroupLayout surface;

    public LibraryEmptySymbol(Context context, ReverbViewEnvironment environment) {
        super(context);
        this.environment = environment;
        ReverbGroupLayout reverbGroupLayout = new ReverbGroupLayout(context, 28.0f);
        this.surface = reverbGroupLayout;
        LibraryEmptySymbol$glyph$1 glyph = new LibraryEmptySymbol$glyph$1(this, context);
        this.glyph = glyph;
        // Value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so neither this group nor the glyph is
        // reported to accessibility services.
        setImportantForAccessibility(2);
        glyph.setImportantForAccessibility(2);
        ReverbGroupLayout.LayoutParams reverbGroupLayoutParams = new ReverbGroupLayout.LayoutParams(-1, -1);
        reverbGroupLayout.content.addView(glyph, reverbGroupLayoutParams);
        addView(reverbGroupLayout);
        bind(this.environment);
    }

    public final void bind(ReverbViewEnvironment newEnvironment) {
        NativeColorScheme palette = newEnvironment.palette;
        int onSurfaceVariant = palette.onSurfaceVariant;
        // The icon is rebuilt only when the density changes; otherwise it is just retinted
        if (this.environment.textDensity.density != newEnvironment.textDensity.density) {
            this.glyph.setIcon(new ReverbIconDrawable(ReverbIcon.Library, newEnvironment.textDensity.density, ReverbPaletteKt.reverbColorWithAlpha(0.72f, onSurfaceVariant)));
        }
        this.environment = newEnvironment;
        this.surface.setPalette(palette.surfaceContainerHigh, 0);
        this.glyph.getIcon().setTint(ReverbPaletteKt.reverbColorWithAlpha(0.72f, onSurfaceVariant));
        // Re-runs bounds with the glyph's current size because a rebuilt drawable starts without
        // bounds. Before the first layout this size is 0x0, and onSizeChanged corrects it later.
        this.glyph.updateBounds(this.glyph.getWidth(), this.glyph.getHeight());
        this.glyph.invalidate();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.surface.layout(0, 0, getWidth(), getHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        this.surface.measure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(this.surface.getMeasuredWidth(), this.surface.getMeasuredHeight());
    }
}
