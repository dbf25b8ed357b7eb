/*
 * Animates a button's shadow elevation on the main thread. begin and end add and remove tokens in
 * a FilledButtonElevationState, which picks a target elevation; a Choreographer frame callback
 * then advances the tween each frame and pushes the result through setShadowElevationPx in pixels.
 * framePosted keeps at most one callback pending. Detaching resets everything to zero elevation
 * and cancels the pending frame; after close, begin returns null and the other methods do nothing.
 */
package garravan.ui.interaction.view;

import android.content.Context;
import android.os.Looper;
import android.view.Choreographer;
import android.view.View;

import java.io.Closeable;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import garravan.ui.graphics.Matrix;

public final class FilledButtonElevation implements Choreographer.FrameCallback, Closeable {
    public final View host;
    public final FilledButtonElevationState state;
    public final Function1<Float, Unit> setShadowElevationPx;
    public final Choreographer choreographer;
    public boolean framePosted;
    public boolean attached;
    public boolean closed;

    public FilledButtonElevation(View host, boolean enabled, Function1<Float, Unit> setShadowElevationPx) {
        this.host = host;
        this.setShadowElevationPx = setShadowElevationPx;
        this.state = new FilledButtonElevationState(enabled);
        choreographer = Choreographer.getInstance();
        checkMainThread();
        Matrix.configureButtonShadowHost(host);
        // Pushes the initial zero elevation so the shadow starts at rest.
        applyElevation();
    }

    public final ButtonElevationToken begin(ButtonElevationInteraction kind) {
        checkMainThread();
        // Returns null when not attached to a window; end ignores null, so callers can always pass
        // the result back.
        if (!closed && attached && host.isAttachedToWindow()) {
            Context context = host.getContext();
            float scale = Matrix.readCachedAnimatorDurationScale(context);
            ButtonElevationToken token = new ButtonElevationToken(kind);
            state.active.add(token);
            state.selectTarget(scale);
            stateChanged();
            return token;
        } else {
            return null;
        }
    }

    public final void end(ButtonElevationToken token) {
        checkMainThread();
        if (closed || token == null) {
            return;
        }
        Context context = host.getContext();
        float scale = Matrix.readCachedAnimatorDurationScale(context);
        // A token that is absent, for example ended twice or cleared by detached, leaves the
        // target alone, but the elevation is still reapplied.
        if (state.active.remove(token)) {
            state.selectTarget(scale);
        }
        stateChanged();
    }

    @Override
    public final void doFrame(long frameTimeNanos) {
        // Choreographer callbacks fire once, so the flag is cleared first and postFrameIfNeeded
        // reposts while the tween runs.
        framePosted = false;
        if (closed || !attached) {
            return;
        }
        // The host left its window without detached being called, so the state is reset here.
        if (!host.isAttachedToWindow()) {
            detached();
            return;
        }
        Context context = host.getContext();
        float scale = Matrix.readCachedAnimatorDurationScale(context);
        state.frame(scale, frameTimeNanos);
        applyElevation();
        postFrameIfNeeded();
    }

    @Override
    public final void close() {
        checkMainThread();
        if (closed) {
            return;
        }
        // Must run before closed is set, because detached returns early once closed.
        detached();
        closed = true;
    }

    public final void applyElevation() {
        float displayDp = state.valueDp;
        float density = host.getResources().getDisplayMetrics().density;
        // For example, 1 dp at density 2.75 gives 2.75 px.
        float dp = displayDp * density;
        setShadowElevationPx.invoke(dp);
    }

    public final void stateChanged() {
        applyElevation();
        // The tween may have settled synchronously, as on a disabled button, so any pending
        // callback is dropped.
        if (!state.isRunning && framePosted) {
            choreographer.removeFrameCallback(this);
            framePosted = false;
        }
        postFrameIfNeeded();
    }

    public final void postFrameIfNeeded() {
        if (!closed && attached && host.isAttachedToWindow() && state.isRunning) {
            if (!framePosted) {
                framePosted = true;
                choreographer.postFrameCallback(this);
            }
        }
    }

    public final void detached() {
        checkMainThread();
        if (closed) {
            return;
        }
        attached = false;
        choreographer.removeFrameCallback(this);
        framePosted = false;
        // These fields are put back to the same values as a settled, idle state with zero
        // elevation.
        state.active.clear();
        state.valueDp = 0.0f;
        state.targetDp = 0.0f;
        state.isRunning = false;
        state.velocity = 0.0f;
        state.clock.reset();
        state.lastFrame = Long.MIN_VALUE;
        applyElevation();
    }

    public static void checkMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return;
        }
        throw new IllegalStateException("Check failed.");
    }
}
