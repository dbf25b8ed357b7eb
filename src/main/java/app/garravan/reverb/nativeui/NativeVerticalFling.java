/*
 * Drives a decay fling frame by frame. start() builds a decay animation from a velocity, and each
 * frame() call samples it at the elapsed time and passes the change in value to the consume
 * callback. The fling ends when the consumer takes noticeably less than it was offered, when the
 * decay completes, or when cancel() is called; in each case the finished callback receives the
 * velocity left at that point. Play time counts from the first frame() after start(), not from
 * start() itself.
 */
package app.garravan.reverb.nativeui;

import androidx.core.view.DifferentialMotionFlingController$$ExternalSyntheticLambda0;
import kotlin.jvm.functions.Function1;


import garravan.ui.animation.core.AnimationVector1D;
import garravan.ui.animation.core.DecayAnimation;
import garravan.ui.animation.core.DecayAnimationSpecImpl;
import garravan.ui.animation.core.TwoWayConverterImpl;
import garravan.ui.animation.core.VectorConvertersKt;

public final class NativeVerticalFling {
    public DecayAnimation animation;
    public final DecayAnimationSpecImpl decay;
    public final Function1 finished;
    /**
     * Null until the first frame after start(), whose frame time becomes play time zero.
     */
    public Long startFrameNanos;
    /**
     * Animation value at the previous frame, so each frame offers only the difference.
     */
    public float lastValue = 0.0f;
    /**
     * Velocity sampled at the latest frame; finished receives it when the fling ends or is
     * cancelled.
     */
    public float remainingVelocity = 0.0f;
    public final Function1 consume;

    public NativeVerticalFling(DecayAnimationSpecImpl decay, Function1 consume, Function1 finished) {
        decay.getClass();
        this.decay = decay;
        this.consume = consume;
        this.finished = finished;
    }

    public final void cancel() {
        if (this.animation != null) {
            float velocity = this.remainingVelocity;
            this.animation = null;
            this.startFrameNanos = null;
            this.finished.invoke(Float.valueOf(velocity));
        }
    }

    public final void frame(long frameTimeNanos) {
        DecayAnimation decayAnimation = this.animation;
        if (decayAnimation != null) {
            Long startNanos = this.startFrameNanos;
            long longValue = startNanos != null ? startNanos.longValue() : frameTimeNanos;
            this.startFrameNanos = Long.valueOf(longValue);
            long playTimeNanos = (long) ((frameTimeNanos - longValue) / 1.0f);
            float value = ((Number) decayAnimation.getValueFromNanos(playTimeNanos)).floatValue();
            float velocity = ((AnimationVector1D) decayAnimation.getVelocityVectorFromNanos(playTimeNanos)).value;
            float delta = value - this.lastValue;
            this.remainingVelocity = velocity;
            float consumed = ((Number) this.consume.invoke(Float.valueOf(delta))).floatValue();
            // The consumer may have cancelled or restarted the fling.
            if (this.animation != decayAnimation) {
                return;
            }
            this.lastValue = value;
            // Example: the consumer takes 9.2 of an offered 10, so the 0.8 left over exceeds 0.5
            // and the fling stops.
            if (Math.abs(delta - consumed) > 0.5f || decayAnimation.isFinishedFromNanos(playTimeNanos)) {
                float remaining = this.remainingVelocity;
                this.animation = null;
                this.startFrameNanos = null;
                this.finished.invoke(Float.valueOf(remaining));
            }
        }
    }

    public final void start(float velocity) {
        if (this.animation != null) {
            // Only one fling can run at a time; when one is active, start() returns here without
            // touching it.
            DifferentialMotionFlingController$$ExternalSyntheticLambda0.m$1("Retire the previous fling sampler first");
            return;
        }
        this.remainingVelocity = velocity;
        this.lastValue = 0.0f;
        this.startFrameNanos = null;
        // Speeds of 1 or less, and NaN, finish at once without creating an animation.
        if (!(Math.abs(velocity) > 1.0f)) {
            this.finished.invoke(Float.valueOf(velocity));
            return;
        }
        AnimationVector1D initialVelocity = new AnimationVector1D(velocity);
        TwoWayConverterImpl twoWayConverterImpl = VectorConvertersKt.FloatToVector;
        this.animation = new DecayAnimation(this.decay, twoWayConverterImpl, initialVelocity);
    }
}
