/*
 * Draws the vertical overscroll edge effects of a NativeVerticalOverscroll onto the canvas it
 * receives. For each edge, it first draws and finishes any stretched negation effect. Then, if the
 * edge's main effect is animating, it draws that effect; when the main effect is also stretched,
 * it pulls the negation effect by the same distance. If any main-effect draw returns true, the
 * overscroll's invalidate callback is invoked once at the end. Missing negation effects are
 * created on demand with newEdge() and stored back.
 */
package app.garravan.reverb.nativeui;

import android.graphics.Canvas;
import android.os.Build;
import android.widget.EdgeEffect;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class NativeVerticalOverscroll$$ExternalSyntheticLambda0 implements Function1 {
    public final NativeVerticalOverscroll f$0;

    public NativeVerticalOverscroll$$ExternalSyntheticLambda0(NativeVerticalOverscroll nativeVerticalOverscroll) {
        this.f$0 = nativeVerticalOverscroll;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object arg) {
        float distance;
        Canvas canvas = (Canvas) arg;
        canvas.getClass();
        NativeVerticalOverscroll nativeVerticalOverscroll = this.f$0;
        boolean needsInvalidate = false;
        // The top negation is drawn rotated 180 degrees and finished right away, so a pull it
        // receives further down only shows on a later invocation.
        if (NativeVerticalOverscroll.getStretched(nativeVerticalOverscroll.topNegation)) {
            EdgeEffect edgeEffect = nativeVerticalOverscroll.topNegation;
            if (edgeEffect == null) {
                edgeEffect = nativeVerticalOverscroll.newEdge();
                nativeVerticalOverscroll.topNegation = edgeEffect;
            }
            // This draw's result is discarded, so negation draws never trigger invalidation.
            NativeVerticalOverscroll.drawRotated(edgeEffect, canvas, 180.0f);
            EdgeEffect edgeEffect2 = nativeVerticalOverscroll.topNegation;
            if (edgeEffect2 == null) {
                edgeEffect2 = nativeVerticalOverscroll.newEdge();
                nativeVerticalOverscroll.topNegation = edgeEffect2;
            }
            edgeEffect2.finish();
        }
        boolean animating = NativeVerticalOverscroll.getAnimating(nativeVerticalOverscroll.top);
        float bottomDistance = 0.0f;
        if (animating) {
            EdgeEffect topEffect = nativeVerticalOverscroll.topEffect();
            // Only main-effect draw results feed needsInvalidate.
            needsInvalidate = false | NativeVerticalOverscroll.drawRotated(topEffect, canvas, 0.0f);
            if (NativeVerticalOverscroll.getStretched(nativeVerticalOverscroll.top)) {
                EdgeEffect edgeEffect3 = nativeVerticalOverscroll.topNegation;
                if (edgeEffect3 == null) {
                    edgeEffect3 = nativeVerticalOverscroll.newEdge();
                    nativeVerticalOverscroll.topNegation = edgeEffect3;
                }
                EdgeEffect topEffect2 = nativeVerticalOverscroll.topEffect();
                // The distance and stretch APIs exist from API 31 on.
                if (Build.VERSION.SDK_INT >= 31) {
                    // A throwing getDistance() counts as distance 0, so the negation pull is then
                    // zero.
                    try {
                        distance = topEffect2.getDistance();
                    } catch (Throwable ignored) {
                        distance = 0.0f;
                    }
                } else {
                    distance = 0.0f;
                }
                // The top negation is pulled at displacement(), and the bottom one uses 1 minus
                // it: 0.25 here becomes 0.75 there.
                float displacement = nativeVerticalOverscroll.displacement();
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        // If onPullDistance throws, onPull with the same arguments is used
                        // instead.
                        edgeEffect3.onPullDistance(distance, displacement);
                    } catch (Throwable ignored) {
                        edgeEffect3.onPull(distance, displacement);
                    }
                } else {
                    edgeEffect3.onPull(distance, displacement);
                }
            }
        }
        // The bottom negation mirrors the top one: it is drawn unrotated, then finished.
        if (NativeVerticalOverscroll.getStretched(nativeVerticalOverscroll.bottomNegation)) {
            EdgeEffect edgeEffect4 = nativeVerticalOverscroll.bottomNegation;
            if (edgeEffect4 == null) {
                edgeEffect4 = nativeVerticalOverscroll.newEdge();
                nativeVerticalOverscroll.bottomNegation = edgeEffect4;
            }
            NativeVerticalOverscroll.drawRotated(edgeEffect4, canvas, 0.0f);
            EdgeEffect edgeEffect5 = nativeVerticalOverscroll.bottomNegation;
            if (edgeEffect5 == null) {
                edgeEffect5 = nativeVerticalOverscroll.newEdge();
                nativeVerticalOverscroll.bottomNegation = edgeEffect5;
            }
            edgeEffect5.finish();
        }
        if (NativeVerticalOverscroll.getAnimating(nativeVerticalOverscroll.bottom)) {
            // The bottom main effect is drawn at 180 degrees, and its result is OR-ed with the
            // top's, so either edge can request invalidation.
            boolean drawRotated = NativeVerticalOverscroll.drawRotated(nativeVerticalOverscroll.bottomEffect(), canvas, 180.0f) | needsInvalidate;
            if (NativeVerticalOverscroll.getStretched(nativeVerticalOverscroll.bottom)) {
                EdgeEffect edgeEffect6 = nativeVerticalOverscroll.bottomNegation;
                if (edgeEffect6 == null) {
                    edgeEffect6 = nativeVerticalOverscroll.newEdge();
                    nativeVerticalOverscroll.bottomNegation = edgeEffect6;
                }
                EdgeEffect bottomEffect = nativeVerticalOverscroll.bottomEffect();
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        // bottomDistance keeps its initial 0 when this throws or when the API
                        // level is below 31.
                        bottomDistance = bottomEffect.getDistance();
                    } catch (Throwable ignored) {
                    }
                }
                float displacement2 = 1.0f - nativeVerticalOverscroll.displacement();
                if (Build.VERSION.SDK_INT >= 31) {
                    try {
                        edgeEffect6.onPullDistance(bottomDistance, displacement2);
                    } catch (Throwable ignored) {
                        edgeEffect6.onPull(bottomDistance, displacement2);
                    }
                } else {
                    edgeEffect6.onPull(bottomDistance, displacement2);
                }
            }
            needsInvalidate = drawRotated;
        }
        // Invalidation happens at most once per draw, even when both edges ask for it.
        if (needsInvalidate) {
            nativeVerticalOverscroll.invalidate.invoke();
        }
        return Unit.INSTANCE;
    }
}
