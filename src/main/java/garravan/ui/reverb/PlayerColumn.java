/*
 * Stacks a column of child views from top to bottom, each inset 14dp from both sides and mirrored
 * to the right edge in right-to-left layouts. onMeasure and onLayout walk the children in the same
 * order and add the same gaps (gapBefore, plus 5dp after heading), so both passes must stay in
 * step or children will overlap or leave holes. The shared state field sets the heading's trim
 * fade and slide and the fine-seek gesture height. releaseTrimButtons detaches and closes the
 * buttons view and reports whichever failure happened first.
 */
package garravan.ui.reverb;

import kotlin.jvm.functions.Function0;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.LibrarySheetButtonKt;

import kotlin.ExceptionsKt;
import kotlin.math.MathKt;

import kotlinx.coroutines.CoroutineScope;

import garravan.ui.components.NativeRecordingPlayerLayout;
import garravan.ui.components.NativeSpringFineSeekView;
import garravan.ui.components.NativeUiAppearance;
import garravan.ui.runtime.MonotonicFrameClock;
import garravan.ui.text.view.ParagraphView;
import garravan.ui.unit.DensityWithConverter;

public final class PlayerColumn extends ViewGroup {
    public final NativeRecordingPlayerLayout layoutStyle;
    public final NativeSpringFineSeekView fineSeek;
    public final View nativeInputRoot;
    public final PlayerTimes times;
    public final MonotonicFrameClock frames;
    public final CoroutineScope scope;
    public final ReverbPlayerLabels labels;
    public final Function0<Float> durationScale;
    public final PlayerTimeline timeline;
    public ReverbEnvironment environment;
    /**
     * May be null; onLayout then skips the heading effects and onMeasure uses the non-trim gesture
     * height.
     */
    public LibraryPlayerUiState state;
    public PlayerTrimHeading heading;
    public PlayerTrimButtons buttons;
    public ParagraphView error;

    public PlayerColumn(Context context, ReverbEnvironment environment, NativeSpringFineSeekView fineSeek, View nativeInputRoot, MonotonicFrameClock frames, CoroutineScope scope, Function0<Float> durationScale) {
        super(context);
        this.environment = environment;
        this.fineSeek = fineSeek;
        this.nativeInputRoot = nativeInputRoot;
        this.frames = frames;
        this.scope = scope;
        labels = LibrarySheetButtonKt.getReverbPlayerLabels();
        this.durationScale = durationScale;
        // The cast fails with ClassCastException if the theme's appearance is any other type.
        layoutStyle = ((NativeUiAppearance) environment.theme.appearance).getListDecorations().recordingPlayer;
        timeline = new PlayerTimeline(context, environment);
        times = new PlayerTimes(context, this.environment);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Unclipped children let the heading draw outside the column while it is shifted sideways.
        setClipChildren(false);
        setClipToPadding(false);
        // Children are stacked in the order they are added, so the timeline sits above the times
        // and the fine-seek view.
        addView(timeline);
        addView(times);
        addView(fineSeek);
    }

    /**
     * Converts dp to whole pixels with the theme density; at density 2, 14dp becomes 28px.
     */
    public final int dp(float value) {
        return MathKt.roundToInt(value * ((DensityWithConverter) this.environment.theme.density).density);
    }

    /**
     * Space above a child, matched by identity; a null heading, buttons or error field never
     * equals a real child, so unmatched views get 0.
     */
    public final int gapBefore(View view) {
        if (view == this.times) return this.dp(2.0f);
        if (view == this.buttons) return this.dp(0.0f);
        if (view == this.error) return this.dp(8.0f);
        return 0;
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        LibraryPlayerUiState state = this.state;
        PlayerTrimHeading heading = this.heading;
        // Same inset that onMeasure subtracts twice to get the child width.
        int edge = this.dp(14.0f);
        int y = 0;
        for (int index = 0; index < this.getChildCount(); index = index + 1) {
            View child = this.getChildAt(index);
            y = y + this.gapBefore(child);
            // In RTL the child is pinned to the right inset; width 1080, edge 28 and a 500px child
            // give x = 552, while LTR gives 28.
            int x = (this.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) ? (this.getWidth() - edge) - child.getMeasuredWidth() : edge;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            if (child == heading && state != null) {
                heading.setAlpha(state.getTrimVisualAlpha());
                // Slides the heading sideways while the trim mode is being left.
                float shift = state.getBackDirection() * heading.getWidth() * 0.08f;
                // With width 300, backDirection 1 and back progress 0.5 the heading moves 300 ×
                // 0.08 × 0.5 = 12px.
                heading.setTranslationX(state.getTrimBackProgress() * shift);
            }
            y = y + child.getMeasuredHeight();
            // Must match the extra 5dp added in onMeasure.
            if (child == heading) y = y + this.dp(5.0f);
        }
    }

    @Override
    public final void onMeasure(int w, int h) {
        int width = View.MeasureSpec.getSize(w);
        // Both side insets removed, clamped at 0 for a column narrower than 28dp.
        int wrapped = Math.max(0, width - this.dp(14.0f) * 2);
        // Any AT_MOST or EXACTLY spec counts as bounded.
        boolean bounded = View.MeasureSpec.getMode(h) != View.MeasureSpec.UNSPECIFIED;
        int height = View.MeasureSpec.getSize(h);
        int y = 0;
        for (int index = 0; index < this.getChildCount(); index = index + 1) {
            View child = this.getChildAt(index);
            y = y + this.gapBefore(child);
            // Height still free below the children placed so far, never negative.
            int remaining = Math.max(0, height - y);
            Integer preferred = null;
            if (child.equals(this.timeline)) {
                preferred = this.dp(128.0f);
            } else if (child.equals(this.fineSeek)) {
                preferred = this.dp(96.0f);
            }
            int heightSpec;
            if (preferred != null) {
                // Timeline and fine-seek get fixed heights of 128dp and 96dp, cut down to the
                // remaining space when the column is bounded.
                int target = bounded ? Math.min(preferred, remaining) : preferred;
                heightSpec = ReverbBrandSurfaceKt.libraryPlayerExact(target);
            } else {
                // Other children may grow up to the remaining space, or have no limit when the
                // parent gives none.
                heightSpec = bounded ? ReverbBrandSurfaceKt.libraryPlayerAtMost(remaining) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            }
            if (child == fineSeek) {
                LibraryPlayerUiState state = this.state;
                // The drag area is set apart from the view's 96dp height: 104dp in trim mode,
                // otherwise 120dp, and it is also capped by the remaining space.
                int desiredHeight = this.dp(state != null && state.getTrimMode() ? 104.0f : 120.0f);
                int gestureLimit = bounded ? Math.min(desiredHeight, remaining) : desiredHeight;
                this.fineSeek.setVerticalGestureHeightPixels(gestureLimit);
            }
            // The error text wraps to its own width, up to the inset width; every other child
            // fills that width exactly.
            int widthSpec = child == this.error ? ReverbBrandSurfaceKt.libraryPlayerAtMost(wrapped) : ReverbBrandSurfaceKt.libraryPlayerExact(wrapped);
            child.measure(widthSpec, heightSpec);
            y = y + child.getMeasuredHeight();
            if (child == heading) y = y + this.dp(5.0f);
        }
        // resolveSize keeps the summed height under an AT_MOST bound and gives way to an EXACTLY
        // size.
        this.setMeasuredDimension(width, View.resolveSize(y, h));
    }

    public final void releaseTrimButtons() {
        PlayerTrimButtons buttons = this.buttons;
        if (buttons != null) {
            Throwable failure = null;
            // The field is cleared before any call that can throw, so a failed release never
            // leaves a stale reference behind.
            this.buttons = null;
            try {
                this.removeView(buttons);
            } catch (Throwable cause) {
                failure = cause;
            }
            // Close still runs when removeView threw; a second, different failure is added as
            // suppressed to the first.
            try {
                buttons.close();
            } catch (Throwable cause) {
                if (failure == null) {
                    failure = cause;
                } else if (cause != failure) {
                    ExceptionsKt.addSuppressed(failure, cause);
                }
            }
            if (failure != null) throw rethrow(failure);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast is erased, so the original throwable, checked or not, propagates
        // unchanged; the return type only lets callers write throw.
        throw (T) thrown;
    }
}
