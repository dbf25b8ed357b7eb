/*
 * Draws a recording's waveform with a playhead and one or two marker views over it, and turns
 * horizontal drags into begin, move and finish callbacks. applyFrame finds the playback position
 * from a live anchor, a stored position or the state, and pushes progress to the playhead and a
 * selection to the waveform. dispatchDraw calls applyFrame on every frame and keeps asking for new
 * frames while the anchor is advancing and the view is visible. dispatch follows one pointer
 * through the input queue's fields, and release clears that gesture state, the clock binding and
 * the waveform data.
 */
package garravan.ui.reverb;

import android.content.Context;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.InlineWaveformPointerOwner;
import app.garravan.reverb.SilenceSampleOwner;

import java.util.ArrayList;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;

import garravan.ui.common.PlaybackPositionAnchor;
import garravan.ui.components.waveform.ProgressiveWaveformData;
import garravan.ui.components.waveform.ProgressiveWaveformFrame;
import garravan.ui.components.waveform.ProgressiveWaveformView;
import garravan.ui.components.waveform.WaveformMarkerView;
import garravan.ui.components.waveform.WaveformPlayheadView;
import app.garravan.reverb.NativeDragPointerChange;
import app.garravan.reverb.NativeDragPointerEvent;
import app.garravan.reverb.NativePointerPass;
import garravan.ui.input.phase.NativeViewPhasePointerNode;

public final class PlayerTimeline extends ViewGroup implements NativeViewPhasePointerNode {
    public final ProgressiveWaveformView waveform;
    public final WaveformPlayheadView playhead;
    public final WaveformMarkerView first;
    /**
     * When bound, context holds the anchor used for live positions; when unbound, connection may
     * hold a fixed position in milliseconds.
     */
    public final SilenceSampleOwner playbackClock;
    /**
     * Holds the gesture state: scope is the binding, canRefresh the binding in use, pending the
     * tracked pointer id, running whether a touch is still being absorbed.
     */
    public final InlineWaveformPointerOwner input;
    public ReverbEnvironment environment;
    public ProgressiveWaveformFrame frame;
    public LibraryPlayerUiState state;
    /**
     * Optional; it is measured and placed only when set.
     */
    public WaveformMarkerView second;

    public PlayerTimeline(Context context, ReverbEnvironment environment) {
        super(context);
        this.environment = environment;
        waveform = new ProgressiveWaveformView(context);
        playhead = new WaveformPlayheadView(context, this.environment.theme.density.density);
        playbackClock = new SilenceSampleOwner();
        first = new WaveformMarkerView(context, this.environment.theme.density.density);
        input = new InlineWaveformPointerOwner();
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(false);
        // Later children draw on top, so the playhead and marker appear over the waveform.
        addView(waveform);
        addView(playhead);
        addView(first);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // Runs before the children draw so each frame shows the current position.
        this.applyFrame();
        super.dispatchDraw(canvas);
        // Frames are only requested while the view can be seen; otherwise the redraw loop stops.
        if (this.isAttachedToWindow() && this.isShown() && this.getWindowVisibility() == View.VISIBLE) {
            long time = SystemClock.elapsedRealtime();
            SilenceSampleOwner clock = this.playbackClock;
            if (clock.bound) {
                PlaybackPositionAnchor anchor = (PlaybackPositionAnchor) clock.context;
                // Keep redrawing while playback moves the playhead.
                if (anchor != null && anchor.isAdvancingAt(time)) this.postInvalidateOnAnimation();
            }
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // One draw restarts the loop, which dispatchDraw stops after a detach or while hidden.
        this.invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The binding in use is dropped, but scope is kept, so the next gesture picks it up again
        // in dispatch.
        this.input.cancel();
        this.input.handlerBinding = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        waveform.layout(0, 0, this.getWidth(), this.getHeight());
        playhead.layout(0, 0, this.getWidth(), this.getHeight());
        // Markers get their own widths and positions from the state.
        this.placeMarkers();
    }

    @Override
    public final void onMeasure(int w, int h) {
        int width = View.MeasureSpec.getSize(w);
        int height = View.MeasureSpec.getSize(h);
        int width_constraint = ReverbBrandSurfaceKt.libraryPlayerExact(width);
        int height_constraint = ReverbBrandSurfaceKt.libraryPlayerExact(height);
        waveform.measure(width_constraint, height_constraint);
        playhead.measure(ReverbBrandSurfaceKt.libraryPlayerExact(width), ReverbBrandSurfaceKt.libraryPlayerExact(height));
        // Markers are 12dp wide but never wider than the view; at density 2 that is 24px.
        int marker_width = Math.min(width, MathKt.roundToInt(this.environment.theme.density.density * 12.0f));
        int marker_width_constraint = ReverbBrandSurfaceKt.libraryPlayerExact(marker_width);
        int marker_height_constraint = ReverbBrandSurfaceKt.libraryPlayerExact(height);
        first.measure(marker_width_constraint, marker_height_constraint);
        View second = this.second;
        if (second != null) second.measure(ReverbBrandSurfaceKt.libraryPlayerExact(marker_width), ReverbBrandSurfaceKt.libraryPlayerExact(height));
        this.setMeasuredDimension(width, height);
    }

    @Override
    public final void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        if (visibility == View.VISIBLE) this.invalidate();
    }

    @Override
    public final void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibility == View.VISIBLE) this.invalidate();
    }

    public final void applyFrame() {
        LibraryPlayerUiState state = this.state;
        if (state == null) return;
        long time = SystemClock.elapsedRealtime();
        SilenceSampleOwner clock = this.playbackClock;
        Integer position;
        // A bound clock with no anchor yields null, which falls back to the state's position.
        if (clock.bound) {
            PlaybackPositionAnchor anchor = (PlaybackPositionAnchor) clock.context;
            position = anchor != null ? anchor.positionAt(time) : null;
        } else {
            position = (Integer) clock.connection;
        }
        int position_ms = position != null ? position.intValue() : state.getPositionMillis();
        int duration_ms = state.getDurationMillis();
        float progress = 0.0f;
        // Non-positive durations leave progress at 0; 30000 of 120000 ms gives 0.25, and 130000 ms
        // is clamped to 1.
        if (duration_ms > 0) progress = RangesKt.coerceIn((float) position_ms / duration_ms, 0.0f, 1.0f);
        playhead.setPosition(progress);
        ProgressiveWaveformFrame frame = this.frame;
        // The playhead moves even before a waveform frame arrives; only the selection needs one.
        if (frame == null) return;
        float selection_start = state.getSelectionStart();
        // Outside trim mode the waveform highlights from the selection start up to the playhead.
        float selection_end = state.getTrimMode() ? state.getSelectionEnd() : progress;
        waveform.setFrame(frame, selection_start, selection_end);
    }

    public final void placeMarkers() {
        LibraryPlayerUiState state = this.state;
        if (state == null) return;
        float density = this.environment.theme.density.density;
        float width = this.getWidth() / density * density;
        if (width < 1.0f) width = 1.0f;
        // Outside trim mode the first marker follows the state's progress, not the live clock.
        float start = state.getTrimMode() ? state.getSelectionStart() : state.getProgressFraction();
        // Half the 12dp marker width, so markers centre on their fraction; at density 2, width 400
        // and start 0.25, x = 100 − 12 = 88.
        float half_marker = density * 12.0f * 0.5f;
        int x = MathKt.roundToInt(start * width - half_marker);
        View first = this.first;
        first.layout(x, 0, first.getMeasuredWidth() + x, this.getHeight());
        View second = this.second;
        if (second == null) return;
        int end = MathKt.roundToInt(state.getSelectionEnd() * width - half_marker);
        second.layout(end, 0, second.getMeasuredWidth() + end, this.getHeight());
    }

    public final void setWaveformFrame(ProgressiveWaveformFrame value) {
        this.frame = value;
        // The new frame is applied at once, so it shows without waiting for the next draw.
        this.applyFrame();
    }

    public final void setWaveform(ProgressiveWaveformData value) {
        waveform.setWaveform(value);
    }

    public final void release() {
        InlineWaveformPointerOwner input = this.input;
        Throwable failure;
        try {
            try {
                input.cancel();
            } finally {
                // Cleared even if cancel throws; with no scope, dispatch ignores all events until
                // a new one is set.
                input.binding = null;
                input.handlerBinding = null;
            }
            failure = null;
        } catch (Throwable cause) {
            failure = cause;
        }
        this.playbackClock.bind("", false, null);
        this.state = null;
        this.frame = null;
        waveform.setWaveform(null);
        this.invalidate();
        // Unbinding and clearing run before any cancel failure is rethrown.
        if (failure != null) throw rethrow(failure);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean getShareWithSiblings() {
        return false;
    }

    /**
     * Packs the minimum touch size into one long; width 300 at density 2 gives a minimum of 96,
     * with the high half 396 in trim mode and 96 otherwise.
     */
    public final long getMinimumTouchTarget_RTNFnO0() {
        float width = this.getWidth();
        float minimum = this.environment.theme.density.density * 48.0f;
        LibraryPlayerUiState state = this.state;
        long base = Float.floatToRawIntBits(state != null && state.getTrimMode() ? width + minimum : minimum);
        // First value in the high 32 bits, second value in the low 32 bits.
        return Float.floatToRawIntBits(minimum) & 0xffffffffL | base << 32;
    }

    @Override
    public final void cancel() {
        this.input.cancel();
    }

    @Override
    public final void dispatch(NativeDragPointerEvent event, NativePointerPass pass) {
        // Only the main pointer pass drives the drag.
        if (pass != NativePointerPass.MAIN) return;
        int width = this.getWidth();
        InlineWaveformPointerOwner input = this.input;
        ArrayList changes = event.changes;
        InlineWaveformPointerBinding gestureScope = input.binding;
        if (gestureScope == null) return;
        InlineWaveformPointerBinding gestureState = input.handlerBinding;
        if (gestureState == null || input.pointer == null) {
            input.handlerBinding = gestureScope;
            gestureState = gestureScope;
        }
        // A tracked pointer that is still pressed keeps the drag moving, and its change is
        // consumed.
        Long active = input.pointer;
        if (active != null) {
            NativeDragPointerChange change = null;
            for (Object candidate : changes) {
                if (((NativeDragPointerChange) candidate).id == active.longValue()) {
                    change = (NativeDragPointerChange) candidate;
                    break;
                }
            }
            if (change != null && change.pressed) {
                change.consume();
                // The x coordinate sits in the high 32 bits of the packed position.
                gestureState.move.invoke(Float.intBitsToFloat((int) (change.position >> 32)), (float) width);
                return;
            }
            // Once the tracked pointer lifts or vanishes, the drag ends; running stays true while
            // others are pressed, so those cannot start a new drag.
            input.pointer = null;
            boolean anyPressed = false;
            for (Object pointer : changes) {
                if (((NativeDragPointerChange) pointer).pressed) {
                    anyPressed = true;
                    break;
                }
            }
            input.awaitAllUp = anyPressed;
            // Reports whether the tracked change was still present and its consumption not closed.
            gestureState.finish.invoke(change != null && !change.consumption.consumed);
            return;
        }
        // The rest of a touch that did not start a drag is absorbed until every pointer lifts.
        if (input.awaitAllUp) {
            for (Object pointer : changes) {
                if (((NativeDragPointerChange) pointer).pressed) return;
            }
            input.awaitAllUp = false;
            return;
        }
        if (!changes.isEmpty()) {
            // Only a gesture where every pointer just went down starts a drag.
            for (Object pointer : changes) {
                if (!((NativeDragPointerChange) pointer).getChangedToDown()) return;
            }
            NativeDragPointerChange first = (NativeDragPointerChange) CollectionsKt.first(changes);
            // Set even when the drag is refused, so a refused touch is ignored until it ends.
            input.awaitAllUp = true;
            // A drag begins only when the binding is ready, not saving, and the view has width.
            if (gestureScope.ready && !gestureScope.saving && width > 0) {
                first.consume();
                input.pointer = first.id;
                gestureState.begin.invoke(Float.intBitsToFloat((int) (first.position >> 32)), (float) width);
            }
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Lets a cancel failure from release reach the caller unwrapped, whether it is checked or
        // not.
        throw (T) thrown;
    }
}
