/*
 * Converts a control's pixel size and density into puck travel distances, a touch radius and a
 * hit-box size. Each travel distance is half the span minus a 10dp inset and a 24dp puck radius.
 * The input travel distances work in pixels and are floored at 1px. The draw travel distances are
 * worked out in dp, floored at 1dp, then scaled back to pixels.
 */
package garravan.ui.components;

import kotlin.math.MathKt;

public final class NativeSpringFineSeekGeometry {
    public final int width;
    public final int height;
    public final float inputHorizontalTravel;
    public final float inputVerticalTravel;
    public final float verticalGestureTravel;
    public final float drawHorizontalTravel;
    public final float drawVerticalTravel;
    public final float inputCircleRadius;
    public final int fullHitSize;
    public final int hitWidth;
    public final int hitHeight;

    public NativeSpringFineSeekGeometry(int width, int height, float density, int gestureHeight, NativeSpringFineSeekStyle nativeSpringFineSeekStyle) {
        this.width = width;
        this.height = height;
        float insetPx = 10.0f * density;
        float puckRadiusPx = 24.0f * density;
        // Example at density 3 with width 150: 75 - 30 - 72 = -27, floored to 1px.
        float f = ((float) width) * 0.5f - insetPx - puckRadiusPx;
        if (f < 1.0f) {
            f = 1.0f;
        }
        this.inputHorizontalTravel = f;
        float f2 = ((float) height) * 0.5f - insetPx - puckRadiusPx;
        if (f2 < 1.0f) {
            f2 = 1.0f;
        }
        this.inputVerticalTravel = f2;
        float f3 = ((float) gestureHeight) * 0.5f - insetPx - puckRadiusPx;
        if (f3 < 1.0f) {
            f3 = 1.0f;
        }
        this.verticalGestureTravel = f3;
        // The same width 150 at density 3 gives 25 - 10 - 24 = -9dp, floored to 1dp, which makes
        // 3px; so the draw floor is 1dp while the input floor is 1px.
        float halfTravel = ((float) width) / density * 0.5f - 10.0f - 24.0f;
        if (halfTravel < 1.0f) {
            halfTravel = 1.0f;
        }
        this.drawHorizontalTravel = halfTravel * density;
        float f4 = ((float) height) / density * 0.5f - 10.0f - 24.0f;
        if (f4 < 1.0f) {
            f4 = 1.0f;
        }
        this.drawVerticalTravel = f4 * density;
        this.inputCircleRadius = 32.0f * density;
        // The 64dp hit size is rounded to whole pixels, then capped by the control's own width and
        // height, e.g. 192px on a 150px-wide control gives a hitWidth of 150.
        int roundToInt = MathKt.roundToInt(64.0f * density);
        this.fullHitSize = roundToInt;
        this.hitWidth = Math.min(width, roundToInt);
        this.hitHeight = Math.min(height, roundToInt);
    }
}
