/*
 * Wraps one WakeLockRow in a ReverbGroupLayout surface inset 16dp on each side. The surface
 * palette is set only in the constructor, and close hands off to the row.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;



import garravan.ui.components.NativeChoicesKt;
import kotlin.math.MathKt;

public final class SettingsWakeLockView
extends ViewGroup
implements AutoCloseable {
    public final ReverbGroupLayout surface;
    public final WakeLockRow row;
    public ReverbViewEnvironment environment;

    public SettingsWakeLockView(Context context, boolean enabled, ReverbViewEnvironment environment, Function0 onAction, Function1 onWakeLockChange) {
        super(context);
        this.environment = environment;
        this.surface = new ReverbGroupLayout(context, 20.0f);
        this.row = new WakeLockRow(context, enabled, this.environment, onAction, onWakeLockChange);
        this.setImportantForAccessibility(2);
        // -1 and -2 give the row full width and its own wrapped height inside the surface.
        ReverbGroupLayout.LayoutParams rowParams = new ReverbGroupLayout.LayoutParams(-1, -2);
        this.surface.content.addView(this.row, rowParams);
        this.surface.setPalette(this.environment.getPalette().surfaceContainerLow, this.environment.getPalette().getBorder());
        this.addView(this.surface);
    }

    public final int dp(int value) {
        return MathKt.roundToInt(value * this.environment.getTextDensity().density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        this.surface.layout(this.dp(16), this.dp(16) + this.dp(4), this.getWidth() - this.dp(16), this.dp(16) + this.dp(4) + this.surface.getMeasuredHeight());
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        // Mode 0 is UNSPECIFIED, so the surface picks its own height while its width is fixed to
        // the inner width, never negative.
        this.surface.measure(NativeChoicesKt.exact(Math.max(0, widthSize - this.dp(16) * 2)), View.MeasureSpec.makeMeasureSpec(0, 0));
        // Height is 24dp plus the surface, while layout starts the surface at 20dp, leaving 4dp
        // below it; e.g. a 100px surface at density 1 gives 124.
        this.setMeasuredDimension(View.resolveSize(widthSize, widthMeasureSpec), View.resolveSize(this.dp(16) + this.dp(4) * 2 + this.surface.getMeasuredHeight(), heightMeasureSpec));
    }

    @Override
    public final void close() {
        this.row.close();
    }
}
