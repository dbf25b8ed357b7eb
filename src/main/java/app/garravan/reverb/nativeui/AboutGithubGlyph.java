/*
 * Draws the GitHub icon across its whole bounds and stays hidden from accessibility. The tint can
 * change later through icon.setTint, followed by invalidate so the new color is drawn.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import garravan.ui.reverb.ReverbIconDrawable;

public final class AboutGithubGlyph extends View {
    public final @NonNull ReverbIconDrawable icon;

    public AboutGithubGlyph(@NonNull Context context, int tint) {
        super(context);
        icon = new ReverbIconDrawable(
            ReverbIcon.GitHub,
            getResources().getDisplayMetrics().density,
            tint
        );
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(@NonNull Canvas canvas) {
        icon.draw(canvas);
    }

    @Override public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // Keeps the drawable sized to the view whenever the layout changes its size.
        icon.setBounds(0, 0, width, height);
    }
}
