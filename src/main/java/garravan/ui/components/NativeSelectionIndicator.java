/*
 * Animates a selection rectangle toward a target over a 160 ms base duration, driven by
 * Choreographer frame callbacks for the host view. schedule keeps at most one callback posted
 * while running and removes it once stopped; doFrame advances the animation with sample, or snaps
 * to the target when the view is hidden or detached, then reschedules. snap is the shared end
 * state, used on finish, detach and close.
 */
package garravan.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Choreographer;
import android.view.View;

import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;

import garravan.ui.animation.core.EasingKt;
import garravan.ui.animation.view.ViewColorTransition;
import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.ViewGrain;

public final class NativeSelectionIndicator implements AutoCloseable, Choreographer.FrameCallback, View.OnAttachStateChangeListener {
    public final NativeSegmentedChoice host;
    public final Paint paint;
    public final RectF displayed;
    public final RectF start;
    public final RectF target;
    public final ViewColorTransition colors;
    public final Choreographer choreographer;
    public boolean running;
    public double elapsed;
    public long lastFrame;
    public boolean posted;
    public boolean closed;
    public boolean initialized;
    public ViewGrain grain;
    public boolean scaleReadDenied;

    public NativeSelectionIndicator(NativeSegmentedChoice host, int fill) {
        this.host = host;
        // 1 is Paint.ANTI_ALIAS_FLAG.
        paint = new Paint(1);
        displayed = new RectF();
        start = new RectF();
        target = new RectF();
        colors = new ViewColorTransition(host, new int[]{fill}, (Function0) new SheetRootLambda0(this, (byte) 18), null);
        choreographer = Choreographer.getInstance();
        host.addOnAttachStateChangeListener(this);
    }

    @Override public void onViewAttachedToWindow(View v) {
    }

    @Override public void onViewDetachedFromWindow(View v) {
        snap();
        schedule();
        host.invalidate();
    }

    @Override public void close() {
        if (closed) return;
        closed = true;
        snap();
        schedule();
        colors.close();
        host.removeOnAttachStateChangeListener(this);
    }

    @Override public void doFrame(long frameTimeNanos) {
        // Cleared first because the callback has been consumed, which lets schedule post the next
        // one.
        posted = false;
        if (closed) return;
        NativeSegmentedChoice view = host;
        if (view.isAttachedToWindow() && view.isShown()) {
            sample(frameScale(), frameTimeNanos);
        } else {
            snap();
        }
        view.invalidate();
        schedule();
    }

    public final void schedule() {
        // The posted flag stops the same callback being registered twice for one frame.
        if (running && !posted && !closed) {
            posted = true;
            choreographer.postFrameCallback(this);
        } else if (!running && posted) {
            choreographer.removeFrameCallback(this);
            posted = false;
        }
    }

    public final float frameScale() {
        // A return of 0 tells sample to snap; a denied read is remembered so later frames skip the
        // lookup and use 1.
        if (!ValueAnimator.areAnimatorsEnabled()) return 0.0f;
        if (scaleReadDenied) return 1.0f;
        float scale;
        try {
            Context context = host.getContext();
            scale = Matrix.readCachedAnimatorDurationScale(context);
        } catch (SecurityException e) {
            scaleReadDenied = true;
            scale = 1.0f;
        }
        // Negative, NaN or infinite scales fall back to 1.
        if (!(Math.abs(scale) <= Float.MAX_VALUE && scale >= 0.0f)) {
            scale = 1.0f;
        }
        return scale;
    }

    public final void sample(float durationScale, long frameTimeNanos) {
        if (!running) return;
        if (durationScale <= 0.0f) {
            snap();
            return;
        }
        double scale = Math.abs(durationScale) <= Float.MAX_VALUE ? durationScale : 1.0;
        long previousFrame = lastFrame;
        double previousElapsed = this.elapsed;
        long delta = frameTimeNanos - previousFrame;
        // Elapsed time is divided by the duration scale, so scale 2 doubles the run; backward
        // frame times add nothing and lastFrame never moves back. Example: at scale 1, 16,000,000
        // ns per frame adds 0.1 of 160,000,000 ns, so the tenth frame ends the run with snap.
        this.elapsed = previousElapsed + ((delta < 0 ? 0L : delta) / scale);
        this.lastFrame = Math.max(previousFrame, frameTimeNanos);
        float coerceIn = (float) RangesKt.coerceIn(this.elapsed / 160000000.0d, 0.0d, 1.0d);
        if (coerceIn >= 1.0f) {
            snap();
            return;
        }
        // FastOutSlowInEasing reshapes the linear fraction before each edge is interpolated.
        float transform = EasingKt.FastOutSlowInEasing.transform(coerceIn);
        this.displayed.set(lerp(this.start.left, this.target.left, transform), lerp(this.start.top, this.target.top, transform), lerp(this.start.right, this.target.right, transform), lerp(this.start.bottom, this.target.bottom, transform));
    }

    static float lerp(float from, float to, float fraction) {
        // Example: from 10 to 30 at 0.25 gives 10 + 20 × 0.25 = 15.
        return from + ((to - from) * fraction);
    }

    public final void snap() {
        // Start and elapsed are reset too, so a later run begins from the settled rectangle.
        displayed.set(target);
        start.set(target);
        running = false;
        elapsed = 0.0d;
    }
}
