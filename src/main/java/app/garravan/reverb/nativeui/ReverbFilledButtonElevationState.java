/*
 * Animates a button's elevation fraction between 0 and 1 with a 120 ms tween driven by frame
 * timestamps. selectTarget reads the newest token in active to choose the target, and frame
 * advances valueDp and velocity from the time elapsed since startFrame divided by durationScale.
 * Both methods share startFrame and lastFrame, where Long.MIN_VALUE means no frame has been seen
 * yet. frame never reads active or enabled, so a change to either only takes effect after
 * selectTarget runs again.
 */
package app.garravan.reverb.nativeui;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

import garravan.ui.animation.core.CubicBezierEasing;
import garravan.ui.animation.core.EasingKt;
import garravan.ui.animation.core.FloatTweenSpec;

public final class ReverbFilledButtonElevationState {
  public static final FloatTweenSpec INCOMING = new FloatTweenSpec(
      120,
      0,
      EasingKt.FastOutSlowInEasing
  );
  public static final FloatTweenSpec HOVER_OUTGOING = new FloatTweenSpec(
      120,
      0,
      new CubicBezierEasing(0.40f, 0.00f, 0.60f, 1.00f)
  );

  public final ArrayList<ReverbButtonElevationToken> active = new ArrayList<>(3);
  public boolean enabled;
  public FloatTweenSpec tween;
  public float valueDp;
  public float targetDp;
  public float initialValue;
  public float velocity;
  public float initialVelocity;
  public long startFrame;
  public long lastFrame;
  public boolean isRunning;

  public ReverbFilledButtonElevationState(boolean enabled) {
    this.enabled = enabled;
    this.startFrame = Long.MIN_VALUE;
    this.lastFrame = Long.MIN_VALUE;
    this.tween = INCOMING;
  }

  /**
   * The target is 1 only when enabled and the newest token's kind is HOVER, otherwise 0; an empty
   * list counts as no interaction. An unchanged target returns early so a running tween is not
   * restarted.
   */
  public final void selectTarget(float durationScale) {
    ReverbButtonElevationToken latest = CollectionsKt.lastOrNull(active);
    ReverbButtonElevationInteraction interaction = latest == null ? null : latest.kind;
    float nextTarget = enabled && interaction == ReverbButtonElevationInteraction.HOVER ? 1f : 0f;
    if (targetDp == nextTarget) {
      return;
    }
    // A disabled button jumps straight to its target without animating.
    if (!enabled) {
      valueDp = nextTarget;
      targetDp = nextTarget;
      isRunning = false;
      velocity = 0f;
      startFrame = Long.MIN_VALUE;
      lastFrame = Long.MIN_VALUE;
      return;
    }
    // Starting from the current value and velocity keeps the motion continuous when the target
    // flips mid-animation.
    tween = interaction == null ? HOVER_OUTGOING : INCOMING;
    initialValue = valueDp;
    initialVelocity = velocity;
    targetDp = nextTarget;
    // Starting at lastFrame and calling frame with it gives play time zero, so the value restarts
    // from initialValue at once.
    startFrame = lastFrame;
    isRunning = true;
    if (lastFrame != Long.MIN_VALUE) {
      frame(durationScale, lastFrame);
    }
  }

  public final void frame(float durationScale, long frameTimeNanos) {
    if (!isRunning) {
      return;
    }
    // durationScale must be finite and non-negative, or an IllegalArgumentException is thrown.
    if (!(!Float.isNaN(durationScale)
        && Math.abs(durationScale) <= Float.MAX_VALUE
        && durationScale >= 0f)) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    if (startFrame == Long.MIN_VALUE) {
      startFrame = frameTimeNanos;
    }
    long playTimeNanos;
    // A zero duration scale finishes the transition at once.
    if (durationScale == 0f) {
      playTimeNanos = 120000000L;
    } else {
      // Example: 60 ms elapsed at scale 2 gives 30 ms of play time, so a larger scale slows the
      // animation.
      playTimeNanos = (long) ((frameTimeNanos - startFrame) / durationScale);
    }
    lastFrame = frameTimeNanos;
    // Reaching 120 ms snaps to the target and clears both frame markers, so the next run takes its
    // start from its first frame.
    if (playTimeNanos >= 120000000L) {
      valueDp = targetDp;
      isRunning = false;
      velocity = 0f;
      startFrame = Long.MIN_VALUE;
      lastFrame = Long.MIN_VALUE;
      return;
    }
    valueDp = tween.getValueFromNanos(playTimeNanos, initialValue, targetDp, initialVelocity);
    velocity = tween.getVelocityFromNanos(playTimeNanos, initialValue, targetDp, initialVelocity);
  }
}
