/*
 * Drives one spring animation of an arbitrary value toward a target, advanced by explicit frame
 * times in nanoseconds. target starts a fresh animation from the current value and velocity and
 * records the start time. frame samples that animation at the elapsed time and stores both value
 * and velocity. Frames change nothing until a target is set, and a finished animation is dropped
 * so later frames leave value untouched.
 */
package app.garravan.reverb.nativeui;

import kotlin.jvm.functions.Function0;

import garravan.ui.animation.core.AnimationVector;
import garravan.ui.animation.core.SpringSpec;
import garravan.ui.animation.core.TargetBasedAnimation;
import garravan.ui.animation.core.TwoWayConverterImpl;

public final class ExpansionSpring {

    public final SpringSpec spec;

    public Object value;
    public long offset;
    public Object target;
    public AnimationVector velocity;
    public TargetBasedAnimation animation;

    public final TwoWayConverterImpl converter;

    public final Function0 zero;

    public ExpansionSpring(
            Object initial,
            TwoWayConverterImpl converter,
            SpringSpec spec,
            Function0 zero) {
        this.converter = converter;
        this.spec = spec;
        this.zero = zero;
        value = initial;
        target = initial;
        velocity = (AnimationVector) zero.invoke();
    }

    public final void target(Object value, long nowNanos, boolean reset) {
        // An unchanged target is ignored unless reset is set, so repeated equal targets don't
        // restart a running animation.
        if (!reset && target.equals(value)) return;
        var animation = new TargetBasedAnimation(spec, converter, this.value, value, velocity);
        this.animation = animation;
        this.target = value;
        // Negative start times are clamped to 0.
        offset = Math.max(nowNanos, 0L);
    }

    public final void frame(long nowNanos, boolean target) {
        var animation = this.animation;
        if (animation == null) {
            return;
        }

        // With the target flag set, the animation is sampled at its full duration, jumping
        // straight to the end; otherwise it is sampled at the time since start, never below 0.
        long previous = target ? animation.getDurationNanos() : Math.max(nowNanos - offset, 0L);
        value = animation.getValueFromNanos(previous);
        velocity = animation.getVelocityVectorFromNanos(previous);
        if (animation.isFinishedFromNanos(previous)) {
            this.animation = null;
        }
    }

}
