/*
 * Routes each touch gesture on the top bar to a single action child, chosen on ACTION_DOWN and
 * kept until the gesture ends. On the down event it builds a rounded hit shape for every visible
 * icon or brand action, topmost child first. A touch inside a shape wins at once. For finger
 * input, the child with the best minimum-touch-distance score wins otherwise. Later events in the
 * gesture are shifted into that child's coordinates and sent to it directly. If no child is
 * chosen, the normal ViewGroup dispatch runs.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.NativePointerHitScore;
import app.garravan.reverb.NativePointerHitTestKt;
import garravan.ui.geometry.Offset;
import garravan.ui.geometry.Size;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.ranges.RangesKt;

public abstract class ReverbTopBarActionRoutingGroup extends ViewGroup {
    public View delegated;
    /**
     * Scales the 48 dp minimum touch size used for finger scoring; it starts from the display
     * density.
     */
    public float touchDensity;

    public ReverbTopBarActionRoutingGroup(Context context) {
        super(context);
        touchDensity = getResources().getDisplayMetrics().density;
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Fails fast with a NullPointerException when the event is null.
        event.getClass();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Route the gesture to the action whose shape contains the touch, or the nearest one for finger input.
            delegated = null;
            // The views and bounds lists are filled in step, so an index into bounds also picks
            // the matching view.
            ArrayList<View> views = new ArrayList<View>(getChildCount());
            ArrayList<ReverbTopBarHitBounds> bounds = new ArrayList<ReverbTopBarHitBounds>(getChildCount());
            // Walks from the last child to the first, so children drawn on top are tested first
            // and win a direct hit.
            for (int childIndex = getChildCount() - 1; -1 < childIndex; childIndex--) {
                final View child = getChildAt(childIndex);
                if (child.getVisibility() != View.VISIBLE) continue;
                ReverbTopBarHitBounds actionBounds;
                if (child instanceof ReverbTopBarIconAction) {
                    ReverbTopBarIconAction action = (ReverbTopBarIconAction) child;
                    View surface = action.surface;
                    // An icon action is hit-tested on its inner surface rectangle, moved into this
                    // group's coordinates, with a 15 dp corner radius at the action's own density.
                    actionBounds = new ReverbTopBarHitBounds(
                            action.getLeft() + surface.getLeft(),
                            action.getTop() + surface.getTop(),
                            surface.getWidth(),
                            surface.getHeight(),
                            15f * action.density);
                } else if (child instanceof ReverbTopBarBrandAction) {
                    ReverbTopBarBrandAction action = (ReverbTopBarBrandAction) child;
                    // A brand action uses its whole bounds with a radius of half its shorter side,
                    // which makes it a pill or circle.
                    actionBounds = new ReverbTopBarHitBounds(
                            action.getLeft(),
                            action.getTop(),
                            action.getWidth(),
                            action.getHeight(),
                            Math.min(action.getWidth(), action.getHeight()) / 2f);
                } else {
                    continue;
                }
                views.add(child);
                bounds.add(actionBounds);
            }
            Integer hitIndex;
            float x = event.getX();
            float y = event.getY();
            boolean finger = event.getToolType(0) == MotionEvent.TOOL_TYPE_FINGER;
            float minimumTouchDistance = 48f * touchDensity;
            // Infinite coordinates route to no child.
            if (Math.abs(x) > Float.MAX_VALUE || Math.abs(y) > Float.MAX_VALUE) {
                hitIndex = null;
            } else {
                hitIndex = null;
                NativePointerHitScore bestPointerScore = null;
                int candidateIndex = 0;
                for (ReverbTopBarHitBounds hitBounds : bounds) {
                    float localX = x - hitBounds.left;
                    float localY = y - hitBounds.top;
                    float width = hitBounds.width;
                    float height = hitBounds.height;
                    float requestedRadius = hitBounds.radius;
                    // The corner radius is capped at half the shorter side and floored at zero.
                    // For example, 15 dp at density 2 gives 30, which a 40x40 surface caps to 20.
                    float radius = Math.min(requestedRadius, Math.min(width, height) / 2f);
                    if (radius < 0f) radius = 0f;
                    boolean inside = localX >= 0f && localY >= 0f && localX < width && localY < height;
                    // Clamping to the rectangle inset by the radius finds the nearest point on the
                    // inner core. The distance from it tests the rounded corners: local (2,2) in a
                    // 40x40 shape with radius 20 clamps to (20,20), giving 648 > 400, which is a
                    // miss; (10,20) gives 100 <= 400, which is a hit.
                    float clampedX = RangesKt.coerceIn(localX, radius, width - radius);
                    float clampedY = RangesKt.coerceIn(localY, radius, height - radius);
                    float deltaX = localX - clampedX;
                    float deltaY = localY - clampedY;
                    if (inside && deltaX * deltaX + deltaY * deltaY <= radius * radius) {
                        hitIndex = candidateIndex;
                        break;
                    }
                    // Only finger input gets the near-miss fallback; other tool types need an
                    // exact hit.
                    if (finger) {
                        float minimumDistance = NativePointerHitTestKt.nativeMinimumTouchDistance(
                                new Offset(packFloats(localX, localY)),
                                new Size(packFloats(width, height)),
                                new Size(packFloats(minimumTouchDistance, minimumTouchDistance)));
                        // Infinite distances are skipped so they can never become the best
                        // candidate.
                        if (Math.abs(minimumDistance) <= Float.MAX_VALUE) {
                            NativePointerHitScore score = new NativePointerHitScore(minimumDistance, false);
                            // Only a score that compares lower replaces the current best, so an
                            // equal score keeps the earlier, higher-drawn child.
                            if (bestPointerScore == null || score.compareTo(bestPointerScore) < 0) {
                                hitIndex = candidateIndex;
                                bestPointerScore = score;
                            }
                        }
                    }
                    candidateIndex++;
                }
            }
            delegated = hitIndex == null ? null : views.get(hitIndex);
        }

        View child = delegated;
        // With no chosen child, the event goes through the standard ViewGroup dispatch.
        if (child == null) return super.dispatchTouchEvent(event);

        // A copy is shifted into the child's coordinates so the caller's event stays unchanged.
        // The copy is recycled even if the child throws.
        MotionEvent translated = MotionEvent.obtain(event);
        translated.offsetLocation(-child.getLeft(), -child.getTop());
        boolean handled;
        try { handled = child.dispatchTouchEvent(translated); }
        finally { translated.recycle(); }
        // Clearing after the gesture ends makes the next ACTION_DOWN pick its target afresh.
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) delegated = null;
        return handled;
    }

    // Packs two floats into one long, first value in the high 32 bits.
    private static long packFloats(float high, float low) {
        // Masking the low int stops sign extension from overwriting the high 32 bits when the low
        // float's bits are negative.
        return (long) Float.floatToRawIntBits(high) << 32 | Float.floatToRawIntBits(low) & 0xffffffffL;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Drops the routing target so a gesture cut off by detaching does not keep pointing at a
        // child.
        delegated = null;
        super.onDetachedFromWindow();
    }

    public final float getTouchDensity() {
        return touchDensity;
    }

    public final void setTouchDensity(float touchDensity) {
        this.touchDensity = touchDensity;
    }
}
