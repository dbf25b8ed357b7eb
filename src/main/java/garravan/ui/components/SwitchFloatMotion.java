/*
 * Animates one float toward target using a fixed spring, one step per frame() call. frame does
 * nothing while isRunning is false. Each call advances the play-time clock by the given scale,
 * then either ends at target or samples the spring from initialValue toward target, starting at
 * initialVelocity.
 */
package garravan.ui.components;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import garravan.ui.animation.core.AnimationPlayTime;
import garravan.ui.animation.core.FloatSpringSpec;

public final class SwitchFloatMotion {
    public static final FloatSpringSpec SPRING = new FloatSpringSpec(0.9f, 1400.0f, 0.01f);
    public float initialValue;
    public float initialVelocity;
    public boolean isRunning;
    public long durationNanos;
    public boolean snap;
    public float target;
    public float value;
    public final AnimationPlayTime clock;
    /**
     * Long.MIN_VALUE marks that no frame has run since the motion started or finished.
     */
    public long lastFrame;
    public float velocity;

    public SwitchFloatMotion(float value) {
        this.value = value;
        this.target = value;
        this.initialValue = value;
        this.clock = new AnimationPlayTime(false);
        this.lastFrame = Long.MIN_VALUE;
    }

    public final void frame(float scale, long durationNanos) {
        if (!this.isRunning) {
            return;
        }
        // A negative or NaN scale fails this test and is rejected before the clock advances, so
        // the state is left unchanged.
        if (!(scale >= 0.0f)) {
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m("Failed requirement.");
            return;
        }
        long playTime = this.clock.advance(scale, durationNanos, this.durationNanos);
        // The second argument is stored as the time of the latest frame.
        this.lastFrame = durationNanos;
        // snap, or a play time that has reached durationNanos, settles exactly on target with zero
        // velocity and resets the clock for the next run.
        if (this.snap || playTime >= this.durationNanos) {
            this.value = this.target;
            this.isRunning = false;
            this.velocity = 0.0f;
            this.clock.reset();
            this.lastFrame = Long.MIN_VALUE;
            return;
        }
        this.value = SPRING.getValueFromNanos(playTime, this.initialValue, this.target, this.initialVelocity);
        this.velocity = SPRING.getVelocityFromNanos(playTime, this.initialValue, this.target, this.initialVelocity);
    }
}
