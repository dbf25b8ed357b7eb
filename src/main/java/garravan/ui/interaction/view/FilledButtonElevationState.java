/*
 * Computes the elevation tween for a filled button from the list of active interaction tokens.
 * selectTarget reads the most recent token to choose a target and restarts the tween from the
 * current value and velocity, so changes blend smoothly. frame then advances the clock by the
 * duration scale and samples the chosen FloatTweenSpec until 120 ms have passed.
 */
package garravan.ui.interaction.view;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import garravan.ui.animation.core.AnimationPlayTime;
import garravan.ui.animation.core.CubicBezierEasing;
import garravan.ui.animation.core.EasingKt;
import garravan.ui.animation.core.FloatTweenSpec;

public final class FilledButtonElevationState {
    public static final FloatTweenSpec INCOMING = new FloatTweenSpec(120, 0, EasingKt.FastOutSlowInEasing);
    public static final FloatTweenSpec HOVER_OUTGOING = new FloatTweenSpec(120, 0, new CubicBezierEasing(0.4f, 0.0f, 0.6f, 1.0f));

    public final ArrayList<ButtonElevationToken> active = new ArrayList<>(3);
    public final AnimationPlayTime clock;
    public boolean enabled;
    public long lastFrame;
    public float valueDp;
    public float initialValue;
    public float initialVelocity;
    public float targetDp;
    public float velocity;
    public boolean isRunning;
    public FloatTweenSpec tween;

    public FilledButtonElevationState(boolean enabled) {
        this.enabled = enabled;
        this.clock = new AnimationPlayTime(false);
        this.lastFrame = Long.MIN_VALUE;
        this.tween = INCOMING;
    }

    public final void frame(float animatorDurationScale, long frameTimeNanos) {
        if (!isRunning) {
            return;
        }
        // The scale must be finite and not negative; NaN fails because both comparisons are false.
        if (!((Math.abs(animatorDurationScale) <= Float.MAX_VALUE) && animatorDurationScale >= 0.0f)) {
            throw new IllegalArgumentException("Failed requirement.".toString());
        }
        long playTime = clock.advance(animatorDurationScale, frameTimeNanos, 120000000L);
        lastFrame = frameTimeNanos;
        // Once the play time reaches 120 ms, the value snaps to the target and the clock resets,
        // so the next tween starts fresh.
        if (playTime >= 120000000L) {
            valueDp = targetDp;
            isRunning = false;
            velocity = 0.0f;
            clock.reset();
            lastFrame = Long.MIN_VALUE;
        } else {
            valueDp = tween.getValueFromNanos(playTime, initialValue, targetDp, initialVelocity);
            velocity = tween.getVelocityFromNanos(playTime, initialValue, targetDp, initialVelocity);
        }
    }

    // Only a hover on an enabled button raises the elevation; everything else settles at zero.
    public final void selectTarget(float animatorDurationScale) {
        ButtonElevationToken token = (ButtonElevationToken) CollectionsKt.lastOrNull(active);
        ButtonElevationInteraction kind = token != null ? token.kind : null;
        float target = (enabled && kind == ButtonElevationInteraction.HOVER) ? 1.0F : 0.0F;
        // A repeated target keeps the running tween untouched.
        if (targetDp != target) {
            // A disabled button jumps straight to the target with no animation.
            if (!enabled) {
                valueDp = target;
                targetDp = target;
                isRunning = false;
                velocity = 0.0f;
                clock.reset();
                lastFrame = Long.MIN_VALUE;
            } else {
                // A remaining press or focus targets 0 with INCOMING. With no tokens left, for
                // example when a hover ends, the decay uses HOVER_OUTGOING.
                tween = kind != null ? INCOMING : HOVER_OUTGOING;
                initialValue = valueDp;
                initialVelocity = velocity;
                targetDp = target;
                clock.reset();
                isRunning = true;
                // If a frame was seen since the last settle, frame is re-run at that time so value
                // and velocity follow the new tween before the next callback.
                if (lastFrame != Long.MIN_VALUE) {
                    frame(animatorDurationScale, lastFrame);
                }
            }
        }
    }
}
