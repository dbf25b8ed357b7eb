/*
 * Call retarget to set a new target, and frame with each frame time to advance. stop, or reaching
 * the spring's duration, snaps value to target and clears velocity. Long.MIN_VALUE in startFrame
 * and lastFrame means no frame time is known yet.
 */
package app.garravan.reverb.nativeui;

import garravan.ui.animation.core.FloatSpringSpec;

// Spring-animated float for a switch. Retargeting restarts the spring from the
// current value and velocity, so the motion stays continuous.
public final class SwitchFloatMotion {
  public float initialValue;
  public float initialVelocity;
  public float target;
  public boolean snap;
  public long startFrame;
  public long lastFrame;
  public boolean isRunning;
  public long durationNanos;
  public float value;
  public float velocity;

    public SwitchFloatMotion(float initial) {
        this.value = initial;
        this.target = initial;
        this.initialValue = initial;
        this.startFrame = Long.MIN_VALUE;
        this.lastFrame = Long.MIN_VALUE;
    }

    /**
     * A target equal to the current one is ignored, even when immediate differs. If a frame was
     * already seen, the animation restarts from that frame time and is evaluated at once, so an
     * immediate retarget lands on the target without waiting for the next frame.
     */
    public final void retarget(float newTarget, float durationScale, boolean immediate) {
        if (this.target == newTarget) {
            return;
        }
        this.initialValue = this.value;
        this.initialVelocity = this.velocity;
        this.target = newTarget;
        this.snap = immediate;
        if (immediate) {
            this.durationNanos = 0L;
        } else {
            this.durationNanos = SPRING.getDurationNanos(this.initialValue, this.target, this.initialVelocity);
        }
        this.startFrame = this.lastFrame;
        this.isRunning = true;
        long frame = this.lastFrame;
        if (frame != Long.MIN_VALUE) {
            frame(durationScale, frame);
        }
    }

    public final void frame(float durationScale, long frameTimeNanos) {
        long animationNanos;
        if (!this.isRunning) {
            return;
        }
        // NaN fails this check too, because the comparison is negated.
        if (!(durationScale >= 0.0f)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (this.startFrame == Long.MIN_VALUE) {
            this.startFrame = frameTimeNanos;
        }
        // Scale 0 jumps straight to the end; otherwise elapsed time is divided by the scale, so
        // with scale 2, 100ms of frames advance the spring by 50ms.
        if (durationScale == 0.0f) {
            animationNanos = this.durationNanos;
        } else {
            animationNanos = (long) (((float) (frameTimeNanos - this.startFrame)) / durationScale);
        }
        this.lastFrame = frameTimeNanos;
        if (this.snap || animationNanos >= this.durationNanos) {
            stop();
            return;
        }
        this.value = SPRING.getValueFromNanos(animationNanos, this.initialValue, this.target, this.initialVelocity);
        this.velocity = SPRING.getVelocityFromNanos(animationNanos, this.initialValue, this.target, this.initialVelocity);
    }

    public final void stop() {
        this.value = this.target;
        this.isRunning = false;
        this.velocity = 0.0f;
        this.startFrame = Long.MIN_VALUE;
        this.lastFrame = Long.MIN_VALUE;
    }

    public static final FloatSpringSpec SPRING = new FloatSpringSpec(0.9f, 1400.0f, 0.01f);
}
