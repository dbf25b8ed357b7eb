/*
 * Draws the incidents icon with a tint fixed at construction, using the display density rather
 * than an environment. The icon's bounds follow the view's size, and the view is hidden from
 * accessibility.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import garravan.ui.reverb.ReverbIconDrawable;

public final class IncidentStatusIcon extends View {
    @NonNull
    public final ReverbIconDrawable icon;

    public IncidentStatusIcon(@NonNull Context context, int tint) {
        super(context);
        this.icon = new ReverbIconDrawable(ReverbIcon.Incidents, this.getResources().getDisplayMetrics().density, tint);
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        this.icon.setBounds(0, 0, width, height);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        this.icon.draw(canvas);
    }
}
