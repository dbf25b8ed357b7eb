/*
 * Runs a decaying fling frame by frame and passes each frame's position change to a consume
 * callback. start builds a FloatDecayAnimation from the initial velocity. The host then calls
 * frame for each frame until the fling ends, or calls cancel. Every ending clears animation and
 * then calls finished with the leftover velocity, so finished runs once per started fling.
 */
package garravan.ui.scroll;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;

import kotlin.jvm.functions.Function1;

import garravan.ui.animation.SplineBasedFloatDecayAnimationSpec;
import garravan.ui.animation.core.FloatDecayAnimation;

public final class NativeVerticalFling {
    /**
     * Null means no fling is running; frame and cancel both check this.
     */
    public FloatDecayAnimation animation;
    public final SplineBasedFloatDecayAnimationSpec decay;
    public final Function1 consume;
    public final Function1 finished;
    public final ScrollPlayTime clock;
    /**
     * Total position already passed to consume, measured from the fling start.
     */
    public float lastValue;
    /**
     * Velocity reported to finished when the fling ends.
     */
    public float remainingVelocity;

    public NativeVerticalFling(
            SplineBasedFloatDecayAnimationSpec decay, Function1 consume, Function1 finished) {
        decay.getClass();
        this.decay = decay;
        this.consume = consume;
        this.finished = finished;
        this.clock = new ScrollPlayTime();
    }

    public final void cancel() {
        if (this.animation != null) {
            float remainingVelocity = this.remainingVelocity;
            this.animation = null;
            this.finished.invoke(Float.valueOf(remainingVelocity));
        }
    }

    public final void frame(float overscrollVelocity, long time) {
        FloatDecayAnimation currentAnimation = this.animation;
        if (currentAnimation == null) {
            return;
        }
        float resumedInitialVelocity = currentAnimation.initialVelocity;
        SplineBasedFloatDecayAnimationSpec spec = currentAnimation.spec;
        float terminalVelocity = currentAnimation.endVelocity;
        long duration = currentAnimation.durationNanos;
        // The clock turns frame times into elapsed nanoseconds, which index into the decay curve.
        long elapsedNanos = this.clock.advance(overscrollVelocity, time);
        float value = currentAnimation.getValueFromNanos(elapsedNanos);
        float currentVelocity = elapsedNanos >= duration
                ? terminalVelocity
                : spec.getVelocityFromNanos(resumedInitialVelocity, elapsedNanos);
        // Only the change since the last frame is offered, so a value of 120 after 100 requests
        // 20.
        float requested = value - this.lastValue;

        if (overscrollVelocity != 0.0f) {
            // When overscrollVelocity is nonzero, remainingVelocity follows the curve no matter
            // what consume takes.
            this.remainingVelocity = currentVelocity;
        }

        float consumed =
                ((Number)
                        this.consume.invoke(Float.valueOf(requested)))
                        .floatValue();

        // consume may cancel or restart the fling. If it did, this frame must not touch the new
        // state or report finished a second time.
        if (this.animation != currentAnimation) {
            return;
        }

        if (overscrollVelocity == 0.0f) {
            if (requested != 0.0f) {
                // If consume took nothing, or moved the opposite way, the velocity from before
                // this frame is kept.
                if (consumed * requested <= 0.0f) {
                    currentVelocity = this.remainingVelocity;
                } else if (!(Math.abs(consumed) >= Math.abs(requested))) {
                    // Find the earliest time at which the animation reaches the consumed position
                    float targetValue = this.lastValue + consumed;
                    boolean positive = requested > 0.0f;
                    // Binary search over [0, duration] for the first nanosecond at which the curve
                    // reaches the consumed position. This assumes the curve moves steadily in the
                    // requested direction. Example: lastValue 100, requested 20 and consumed 5
                    // search for the first time the value is at least 105, and the velocity at
                    // that time is used.
                    long low = 0L;
                    long high = duration;
                    while (low < high) {
                        long middle = low + ((high - low) / 2);
                        float candidate =
                                currentAnimation.getValueFromNanos(middle);

                        boolean reachesTarget
                                = positive ? !(candidate < targetValue) :
                                !(candidate > targetValue);

                        if (reachesTarget) {
                            high = middle;
                        } else {
                            low = middle + 1L;
                        }
                    }

                    currentVelocity =
                            low >= duration
                                    ? terminalVelocity
                                    : spec.getVelocityFromNanos(resumedInitialVelocity, low);
                }
            }
            // This also covers a requested change of 0 and full consumption, where the curve
            // velocity is kept.
            this.remainingVelocity = currentVelocity;
        }
        this.lastValue = value;

        // The fling goes on only while consume has taken all but at most 0.5 and time remains;
        // otherwise it ends.
        if (!(Math.abs(requested - consumed) > 0.5f) && elapsedNanos < duration) {
            return;
        }

        float remainingVelocity = this.remainingVelocity;

        // The field is cleared before finished runs, so the callback may start a new fling.
        this.animation = null;

        this.finished.invoke(Float.valueOf(remainingVelocity));
    }

    public final void start(float initialVelocity) {
        if (this.animation != null) {
            // A running fling is never replaced: the message goes to the helper, and if that
            // returns, the old fling keeps going.
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Retire the previous fling sampler first");
            return;
        }
        this.remainingVelocity = initialVelocity;
        this.lastValue = 0.0f;
        ScrollPlayTime clock = this.clock;
        // Resets the clock's previous frame and elapsed time so that timing starts fresh for this
        // fling.
        clock.previousFrame = Long.MIN_VALUE;
        clock.elapsed = 0.0;
        // Speeds of 1 or less finish at once, with no animation, and report the given velocity.
        if (!(Math.abs(initialVelocity) > 1.0f)) {
            this.finished.invoke(Float.valueOf(initialVelocity));
            return;
        }

        this.animation = new FloatDecayAnimation(this.decay, initialVelocity);
    }
}
