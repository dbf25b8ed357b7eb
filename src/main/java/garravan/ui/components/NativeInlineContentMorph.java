/*
 * Cross-fades and height-morphs between an action row and an optional inline editor, driven by a
 * spring progress value that runs from 0 (action only) to 1 (editor only). publish() reads the
 * spring and sets the alpha of the action to 1 minus the fraction and the alpha of the editor to
 * the fraction. It hides the action once an open has settled, drops the editor once a close has
 * settled, and requests layout whenever the interpolated height changes. contentHeight() computes
 * that height, and onMeasure caches it in measuredContentHeight so that publish() can detect a
 * change. close() and detaching both stop the driver, and they must be able to run in either
 * order.
 */
package garravan.ui.components;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import app.garravan.reverb.nativeui.QuickTileInlineView;

import kotlin.math.MathKt;
import kotlin.jvm.functions.Function0;
import kotlin.ranges.RangesKt;
import garravan.ui.common.MergedLambda0;

import garravan.ui.animation.AnimatedValue;
import garravan.ui.animation.SpringValue;
import garravan.ui.animation.core.VectorConvertersKt;
import garravan.ui.animation.core.SpringSpec;
import garravan.ui.animation.view.ViewSpringDriver;
import garravan.ui.reverb.settings.ReverbSettingsActionView;

public final class NativeInlineContentMorph extends ViewGroup implements AutoCloseable {
    public final ReverbSettingsActionView action;
    public final SpringValue progress;
    public final NativeViewAnimatorScale durationScale;
    public final MergedLambda0 retire;
    /**
     * When false, the action adds no height and is kept invisible.
     */
    public boolean sourceAvailable = true;
    public QuickTileInlineView expanded;
    public ViewSpringDriver driver;
    public boolean opening;
    /**
     * Starts at -1 so the first publish() before any measure never matches contentHeight(), which
     * is at least 0, and always requests layout.
     */
    public int measuredContentHeight = -1;
    /**
     * Makes close() run its teardown only once.
     */
    public boolean closed;

    public NativeInlineContentMorph(
            Context context, ReverbSettingsActionView sourceAction, MergedLambda0 retire) {
        super(context);
        this.action = sourceAction;
        this.retire = retire;
        // The spring starts at 0, meaning the action is fully shown and there is no editor height.
        progress = new SpringValue(
                0f,
                VectorConvertersKt.FloatToVector,
                new SpringSpec(1f, 1500f, 0.01f),
                (Function0) new NativeActionSheetLambda4((byte) 11));
        durationScale = new NativeViewAnimatorScale(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setClipChildren(true);
        addView(action);
    }

    public final boolean getHasEditor() {
        return expanded != null;
    }

    @Override public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Both children get the exact parent width and an unspecified height, so their measured
        // heights are the natural heights that contentHeight() interpolates between.
        action.measure(NativeChoicesKt.exact(width), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        View child = expanded;
        if (child != null) {
            child.measure(NativeChoicesKt.exact(width), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        }
        measuredContentHeight = contentHeight();
        // resolveSize lets an EXACTLY or AT_MOST parent constraint override the interpolated
        // height.
        setMeasuredDimension(width, View.resolveSize(measuredContentHeight, heightMeasureSpec));
    }

    @Override public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Both children sit at the top and span the full width; setClipChildren(true) cuts the
        // taller one to the current interpolated height.
        action.layout(0, 0, getWidth(), action.getMeasuredHeight());
        View child = expanded;
        if (child != null) {
            child.layout(0, 0, getWidth(), child.getMeasuredHeight());
        }
    }

    @Override public final void onDetachedFromWindow() {
        ViewSpringDriver activeDriver = driver;
        if (activeDriver != null) {
            activeDriver.close();
        }
        driver = null;
        // Jumps to the end the motion was heading for so no half-faded state survives detaching;
        // when opening is false, the publish() that follows drops the editor once the motion
        // reports it is not running.
        progress.snapTo(opening ? 1.0f : 0.0f);
        publish();
        super.onDetachedFromWindow();
    }

    @Override public final void close() {
        if (closed) {
            return;
        }
        closed = true;
        ViewSpringDriver activeDriver = driver;
        if (activeDriver != null) {
            activeDriver.close();
        }
        driver = null;
        // Drops the editor right away, whatever the progress, with no fade.
        releaseEditor();
    }

    /** Applies the current progress to both children and drops the editor once a close has settled. */
    public final void publish() {
        AnimatedValue motion = progress.getMotion();
        // The clamp keeps spring overshoot from pushing alpha or height outside the 0 to 1 range.
        float fraction = RangesKt.coerceIn(((Number) motion.getValue()).floatValue(), 0f, 1f);
        action.setAlpha(1f - fraction);
        // The action stays visible unless its source is unavailable or an open has fully settled
        // at exactly 1; for example, opening while still running at 0.7 leaves it visible at alpha
        // 0.3.
        action.setVisibility(sourceAvailable && (!opening || motion.getRunning() || Float.compare(fraction, 1.0f) != 0) ? VISIBLE : INVISIBLE);
        View child = expanded;
        if (child != null) {
            child.setAlpha(fraction);
        }
        // The editor is released only after a close has come to rest, so it fades out first.
        if (!opening && !motion.getRunning()) {
            releaseEditor();
        }
        // Height follows progress, so layout is requested on every frame that changes the
        // interpolated height.
        if (contentHeight() != measuredContentHeight) {
            requestLayout();
        }
    }

    /**
     * Clears expanded before calling retire so that a re-entrant publish() or close() sees no
     * editor; the finally block removes the view even if retire throws.
     */
    public final void releaseEditor() {
        QuickTileInlineView child = expanded;
        if (child == null) {
            return;
        }
        expanded = null;
        try {
            retire.invoke(child);
        } finally {
            removeView(child);
        }
    }

    /**
     * Interpolates from the action height to the editor height; for example, action 48, editor 200
     * and fraction 0.5 give 48 + round(0.5 * 152) = 124. With no editor the target equals the
     * source, so the height stays flat.
     */
    public final int contentHeight() {
        int source = sourceAvailable ? action.getMeasuredHeight() : 0;
        View child = expanded;
        int target = child != null ? child.getMeasuredHeight() : source;
        return source + MathKt.roundToInt(
                RangesKt.coerceIn(((Number) progress.getMotion().getValue()).floatValue(), 0f, 1f) * (target - source));
    }
}
