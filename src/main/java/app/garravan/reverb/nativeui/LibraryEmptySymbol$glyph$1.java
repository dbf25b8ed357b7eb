/*
 * Child view of LibraryEmptySymbol that draws the library icon, built for the parent's density and
 * tinted onSurfaceVariant at 0.72 alpha. Size changes and the parent's bind both go through
 * updateBounds, which also copies the view's layout direction to the icon.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import kotlin.math.MathKt;
import garravan.ui.reverb.ReverbIconDrawable;

public final class LibraryEmptySymbol$glyph$1 extends View {
    public ReverbIconDrawable icon;
    public final LibraryEmptySymbol this$0;

    public LibraryEmptySymbol$glyph$1(LibraryEmptySymbol symbol, Context context) {
        super(context);
        this.this$0 = symbol;
        this.icon = new ReverbIconDrawable(ReverbIcon.Library, symbol.environment.textDensity.density, ReverbPaletteKt.reverbColorWithAlpha(0.72f, symbol.environment.palette.onSurfaceVariant));
    }

    public final ReverbIconDrawable getIcon() {
        return this.icon;
    }

    /**
     * Replacing the icon sets neither its bounds nor its layout direction, so the caller must
     * follow with updateBounds, as bind does.
     */
    public final void setIcon(ReverbIconDrawable icon) {
        this.icon = icon;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateBounds(w, h);
    }

    @Override
    public final void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        this.icon.setLayoutDirection(layoutDirection);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        this.icon.draw(canvas);
    }

    public final void updateBounds(int width, int height) {
        // The icon is capped at 34 dp and shrinks to fit smaller views. With density 2 and a
        // 100x50 view, the cap is 68, the icon is 68x50 and its bounds are (16, 0, 84, 50).
        int maxSize = MathKt.roundToInt(this.this$0.environment.textDensity.density * 34.0f);
        int iconWidth = Math.min(maxSize, width);
        int iconHeight = Math.min(maxSize, height);
        // Center the icon inside the view
        int iconLeft = MathKt.roundToInt((width - iconWidth) / 2.0f);
        int iconTop = MathKt.roundToInt((height - iconHeight) / 2.0f);
        this.icon.setLayoutDirection(getLayoutDirection());
        this.icon.setBounds(iconLeft, iconTop, iconWidth + iconLeft, iconHeight + iconTop);
    }
}
