/*
 * Draws one of three icon drawables (capture, pause or check), all built up front with the
 * environment's text density and its onSurface tint. The drawable field holds the one drawn, and
 * it starts as the capture icon. Only the current drawable receives the view's bounds when its
 * size changes.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import garravan.ui.reverb.ReverbIconDrawable;

/**
 * HomeBlobIcon holds capture, pause and check icons and draws the current one.
 */
public final class HomeBlobIcon extends View {
    public ReverbIcon boundIcon;
    public int boundTint;
    @NonNull
    public final ReverbIconDrawable captureIcon;
    @NonNull
    public final ReverbIconDrawable pauseIcon;
    @NonNull
    public final ReverbIconDrawable checkIcon;
    @NonNull
    public ReverbIconDrawable drawable;

    public HomeBlobIcon(@NonNull Context context, @NonNull ReverbViewEnvironment environment) {
        super(context);
        this.captureIcon = new ReverbIconDrawable(ReverbIcon.Capture, environment.getTextDensity().density, environment.getPalette().onSurface);
        this.pauseIcon = new ReverbIconDrawable(ReverbIcon.Pause, environment.getTextDensity().density, environment.getPalette().onSurface);
        this.checkIcon = new ReverbIconDrawable(ReverbIcon.Check, environment.getTextDensity().density, environment.getPalette().onSurface);
        // Capture is the first icon shown until the drawable field is reassigned.
        this.drawable = this.captureIcon;
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Only the drawable current at resize time gets the new bounds.
        this.drawable.setBounds(0, 0, width, height);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        this.drawable.draw(canvas);
    }
}
