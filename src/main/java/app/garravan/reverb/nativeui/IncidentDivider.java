/*
 * Draws a full-width horizontal line whose thickness is the display density in pixels. The
 * measured height is that density rounded, and the requested height is ignored.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;

import kotlin.math.MathKt;

/**
 * IncidentDivider draws a horizontal line one density unit thick.
 */
public final class IncidentDivider extends View {
    @NonNull
    public final Paint paint = new Paint(7);

    public IncidentDivider(@NonNull Context context) {
        super(context);
        this.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // For example, density 2.625 measures as 3 pixels tall.
        int height = MathKt.roundToInt(this.getResources().getDisplayMetrics().density);
        this.setMeasuredDimension(width, height);
    }

    @Override
    public final void onDraw(@NonNull Canvas canvas) {
        float thickness = this.getResources().getDisplayMetrics().density;
        this.paint.setStrokeWidth(thickness);
        // Centering the stroke at half its thickness keeps it inside the view: at density 2 it
        // spans y = 0 to 2.
        float y = thickness / 2.0F;
        canvas.drawLine(0.0F, y, (float) this.getWidth(), y, this.paint);
    }
}
