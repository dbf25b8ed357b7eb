/*
 * Draws the overscroll's edge effects when invoked with a canvas, rotating the left side 270
 * degrees and the right side 90. For each side, a negation effect left stretched by the previous
 * frame is drawn once with the opposite rotation and then finished. Next, an animating main effect
 * is drawn, and if it is stretched, its current distance is pulled into the negation effect, which
 * a later frame then draws. The overscroll's invalidate callback runs when any main effect's draw
 * asks for another frame. The overscroll's fields are shared state, and negation effects are
 * created on demand through newEdge.
 */
package app.garravan.reverb.nativeui;

import static app.garravan.reverb.nativeui.NativeHorizontalOverscroll.drawRotated;
import static app.garravan.reverb.nativeui.NativeHorizontalOverscroll.getAnimating;
import static app.garravan.reverb.nativeui.NativeHorizontalOverscroll.getStretched;

import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NativeHorizontalOverscrollDraw implements Function1<Canvas, Unit> {
    private final NativeHorizontalOverscroll overscroll;

    public NativeHorizontalOverscrollDraw(NativeHorizontalOverscroll overscroll) {
        this.overscroll = overscroll;
    }

    @Override public final Unit invoke(Canvas canvas) {
        boolean invalidate = false;
        // getStretched is false for null, so this branch runs only when a negation effect already
        // exists.
        if (getStretched(overscroll.leftNegation)) {
            drawRotated(overscroll.leftNegation != null
                ? overscroll.leftNegation
                : (overscroll.leftNegation = overscroll.newEdge()), canvas, 90f);
            (overscroll.leftNegation != null
                ? overscroll.leftNegation
                : (overscroll.leftNegation = overscroll.newEdge())).finish();
        }
        if (getAnimating(overscroll.left)) {
            // EdgeEffect.draw returns true while the effect needs more frames.
            invalidate = overscroll.drawRotated(overscroll.leftEffect(), canvas, 270f);
            if (getStretched(overscroll.left)) {
                EdgeEffect negation = overscroll.leftNegation != null ? overscroll.leftNegation : (overscroll.leftNegation = overscroll.newEdge());
                EdgeEffect effect = overscroll.leftEffect();
                float distance = 0f;
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        distance = effect.getDistance();
                    } catch (Throwable ignored) {
                        distance = 0f;
                    }
                }
                // Mirrored in the same way as in pullLeft, so the left negation lines up with the
                // left effect's pull position.
                float displace = 1f - overscroll.displacement();
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        // The negation receives the same distance the main effect already has,
                        // rather than an increment.
                        negation.onPullDistance(distance, displace);
                    } catch (Throwable ignored) {
                        negation.onPull(distance, displace);
                    }
                } else {
                    negation.onPull(distance, displace);
                }
            }
        }
        if (getStretched(overscroll.rightNegation)) {
            drawRotated(overscroll.rightNegation != null
                ? overscroll.rightNegation
                : (overscroll.rightNegation = overscroll.newEdge()), canvas, 270f);
            (overscroll.rightNegation != null
                ? overscroll.rightNegation
                : (overscroll.rightNegation = overscroll.newEdge())).finish();
        }
        if (getAnimating(overscroll.right)) {
            boolean rightInvalidate = overscroll.drawRotated(overscroll.rightEffect(), canvas, 90f);
            // Combined with the left result so that either side can request a redraw.
            invalidate = rightInvalidate || invalidate;
            if (getStretched(overscroll.right)) {
                EdgeEffect negation = overscroll.rightNegation != null ? overscroll.rightNegation : (overscroll.rightNegation = overscroll.newEdge());
                EdgeEffect effect = overscroll.rightEffect();
                float distance = 0f;
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        distance = effect.getDistance();
                    } catch (Throwable ignored) {
                        distance = 0f;
                    }
                }
                // Unlike the left side, the right side uses the displacement unchanged.
                float displace = overscroll.displacement();
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        negation.onPullDistance(distance, displace);
                    } catch (Throwable ignored) {
                        negation.onPull(distance, displace);
                    }
                } else {
                    negation.onPull(distance, displace);
                }
            }
        }
        // Invalidates once per frame at most, after both sides are drawn.
        if (invalidate) overscroll.invalidate.invoke();
        return Unit.INSTANCE;
    }
}
