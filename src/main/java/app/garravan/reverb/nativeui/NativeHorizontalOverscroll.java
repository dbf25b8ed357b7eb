/*
 * Drives horizontal overscroll edge effects for a view. pullLeft and pullRight turn leftover
 * scroll pixels into pulls on lazily created left and right effects. release lets both effects
 * animate back, and pointer tracks which pointer's Y position sets where along the edge the pull
 * lands. The width and height fields must hold the view size before any pull, because deltas are
 * divided by width and positions by height. NativeHorizontalOverscrollDraw reads the same fields
 * to draw the effects and their negation counterparts.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.view.MotionEvent;
import android.widget.EdgeEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import garravan.ui.unit.DensityWithConverter;

public final class NativeHorizontalOverscroll {
    public final Context context;
    public final DensityWithConverter density;
    public final Function0<Unit> invalidate;
    public EdgeEffect left;
    /**
     * Companion effect that the draw code pulls by the left effect's stretch distance and draws
     * with the opposite rotation.
     */
    public EdgeEffect leftNegation;
    public EdgeEffect right;
    public EdgeEffect rightNegation;
    public NativeHorizontalStretchRenderer stretchRenderer;
    public int width;
    public int height;
    /**
     * INVALID_POINTER_ID while no pointer is down.
     */
    public int pointerId = MotionEvent.INVALID_POINTER_ID;
    /**
     * NaN until the first ACTION_DOWN, which makes displacement fall back to the vertical centre.
     */
    public float pointerY = Float.NaN;
    public boolean scrollCycle;

    public NativeHorizontalOverscroll(Context context, DensityWithConverter density, Function0<Unit> invalidate) {
        this.context = context;
        this.density = density;
        this.invalidate = invalidate;
    }

    /** Draws the effect rotated by the given degrees, restoring the canvas afterwards. */
    public static boolean drawRotated(EdgeEffect effect, Canvas canvas, float degrees) {
        // A zero rotation draws directly, with no save and restore.
        if (degrees == 0f) return effect.draw(canvas);
        final int save = canvas.save();
        try {
            canvas.rotate(degrees);
            return effect.draw(canvas);
        } finally {
            canvas.restoreToCount(save);
        }
    }

    public static boolean getAnimating(EdgeEffect effect) {
        return effect != null && !effect.isFinished();
    }

    public static boolean getStretched(EdgeEffect effect) {
        // Stretch distance only exists from API 31, so an effect always reads as not stretched on
        // older releases or if the call throws.
        if (effect == null) return false;
        float distance = 0f;
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                distance = effect.getDistance();
            } catch (Throwable ignored) {
                distance = 0f;
            }
        }
        return distance != 0f;
    }

    public final float pullLeft(float leftover) {
        EdgeEffect effect = leftEffect();
        // The pull is a fraction of the width: 50 px on a 1000 px wide view pulls 0.05.
        var consumed = leftover / (float) width;
        // The left edge takes 1 minus displacement while the right edge takes it unchanged; left
        // effects are drawn rotated 270 degrees and right ones 90.
        var displace = 1f - displacement();
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                consumed = effect.onPullDistance(consumed, displace);
            } catch (Throwable ignored) {
                effect.onPull(consumed, displace);
                // On the fallback path the pull is reported as consuming nothing.
                consumed = 0f;
            }
        } else {
            effect.onPull(consumed, displace);
        }
        consumed *= (float) width;
        // While the effect is stretched, the whole leftover counts as consumed; otherwise it is
        // the consumed fraction converted back to pixels.
        return getStretched(effect) ? leftover : consumed;
    }

    public final float pullRight(float leftover) {
        EdgeEffect effect = rightEffect();
        // The sign is flipped so that a negative leftover pulls the right edge: -50 px on a 1000
        // px view pulls 0.05, and the result is multiplied by -width to give -50 again.
        var consumed = -leftover / (float) width;
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                consumed = effect.onPullDistance(consumed, displacement());
            } catch (Throwable ignored) {
                effect.onPull(consumed, displacement());
                consumed = 0f;
            }
        } else {
            effect.onPull(consumed, displacement());
        }
        consumed *= -(float) width;
        return getStretched(effect) ? leftover : consumed;
    }

    public final void release() {
        // Invalidates only if either effect is still animating after release.
        boolean needsInvalidation = false;
        if (left != null) {
            left.onRelease();
            needsInvalidation = !left.isFinished();
        }
        if (right != null) {
            right.onRelease();
            needsInvalidation = needsInvalidation || !right.isFinished();
        }
        if (needsInvalidation) invalidate.invoke();
    }

    public final void pointer(android.view.MotionEvent event) {
        final int removed;
        // A new gesture starts tracking its first pointer.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pointerId = event.getPointerId(0);
            pointerY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP ||
                event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            // pointerY is left unchanged, so displacement keeps the last known position.
            pointerId = MotionEvent.INVALID_POINTER_ID;
        } else {
            // A pointer going up can no longer be tracked; -1 means none is going up.
            removed = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
            // The tracked pointer is kept if it is still present and not lifting, with its Y
            // refreshed.
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i != removed && event.getPointerId(i) == pointerId) {
                    pointerId = event.getPointerId(i);
                    pointerY = event.getY(i);
                    return;
                }
            }
            // Otherwise the first remaining pointer is taken: tracking id 3 with ids 3 and 5 down,
            // and index 0 lifting, switches tracking to id 5.
            for (int i = 0; i < event.getPointerCount(); i++) {
                if (i != removed) {
                    pointerId = event.getPointerId(i);
                    pointerY = event.getY(i);
                    break;
                }
            }
        }
    }

    public final float displacement() {
        // Gives a fraction of the height: with height 400 and pointerY 100 the result is 0.25, and
        // with no pointer yet it is 0.5.
        final float point = Float.isNaN(pointerY) ? height / 2f : pointerY;
        return point / (float) height;
    }

    public final EdgeEffect leftEffect() {
        if (left == null) left = newEdge();
        return left;
    }

    public final EdgeEffect rightEffect() {
        if (right == null) right = newEdge();
        return right;
    }

    public final EdgeEffect newEdge() {
        EdgeEffect effect;
        // From API 31 the platform EdgeEffect is used; older releases get GlowEdgeEffectCompat
        // instead.
        if (Build.VERSION.SDK_INT >= 31) {
            try {
                effect = Api31Impl.createEdgeEffect(context);
            } catch (Throwable ignored) {
                effect = new EdgeEffect(context);
            }
        } else {
            effect = new GlowEdgeEffectCompat(context);
        }
        effect.setColor(0xFF666666);
        // Width and height are swapped because the effect is drawn rotated a quarter turn, so its
        // own width runs along the view's height. The size is set only once either dimension is
        // known.
        if (width != 0 || height != 0) effect.setSize(height, width);
        return effect;
    }

    private static final class Api31Impl {
        static EdgeEffect createEdgeEffect(Context context) {
            return new EdgeEffect(context);
        }
    }

    public static final class FlingStart {
        public final float remainingVelocity;
        public final boolean active;

        public FlingStart(float remainingVelocity, boolean active) {
            this.remainingVelocity = remainingVelocity;
            this.active = active;
        }
    }
}
