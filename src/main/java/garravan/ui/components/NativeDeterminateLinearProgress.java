/*
 * Draws a determinate linear progress bar: a filled segment, the remaining track after a short
 * gap, and a stop dot at the end. ClearProgressMotion animates the fill toward motion.progress.
 * doFrame advances it on Choreographer frames and re-posts itself through scheduleMotion while the
 * motion runs. Detaching snaps the fill to its target. When the semanticsChanged runnable runs, it
 * sends an accessibility content-change event only if progress differs from the last announced
 * value.
 */
package garravan.ui.components;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.ranges.RangesKt;

import garravan.ui.graphics.Matrix;
import garravan.ui.graphics.ViewGrain;

public final class NativeDeterminateLinearProgress extends NativeLinearProgressView
    implements Choreographer.FrameCallback {
  @NonNull public final ClearProgressMotion motion = new ClearProgressMotion();
  @NonNull public final Choreographer choreographer = Choreographer.getInstance();
  @Nullable public final AccessibilityManager manager;
  @NonNull public final Runnable semanticsChanged;

  public float progress;
  public boolean motionPosted;
  public boolean scaleReadDenied;
  public boolean semanticsPosted;
  public float lastSemanticsProgress;

  public NativeDeterminateLinearProgress(
      @NonNull Context context, int widthDp, int heightDp, float density) {
    super(context, widthDp, heightDp, density);
    manager = context.getSystemService(AccessibilityManager.class);
    // The posted flag is cleared first so a later change can post again. The baseline is updated
    // even when accessibility is off, so enabling it later does not replay an old change.
    semanticsChanged = () -> {
      semanticsPosted = false;
      if (lastSemanticsProgress == progress) {
        return;
      }
      lastSemanticsProgress = progress;
      if (manager != null && manager.isEnabled()) {
        sourceContentEvent(AccessibilityEvent.CONTENT_CHANGE_TYPE_UNDEFINED);
      }
    };
  }

  @Override
  public final void onDraw(@NonNull Canvas canvas) {
    float visibleFill =
        ((Number) motion.fill.getMotion().getValue()).floatValue();
    // Clamps the animated fill to 0..target, so an overshooting motion never draws past the
    // target.
    visibleFill = RangesKt.coerceIn(visibleFill, 0f, motion.progress);
    float widthDp = getWidth() / getDensity();
    float heightDp = getHeight() / getDensity();
    // The gap before the track never grows wider than the filled part.
    float gapFraction = (getHeight() > getWidth() ? 4f : heightDp + 4f) / widthDp;
    float trackStart = Math.min(visibleFill, gapFraction) + visibleFill;
    // The track is skipped once the fill plus gap reaches past the end.
    if (trackStart <= 1f) {
      drawProgressLine(canvas, trackStart, 1f, getColors().color(1));
    }
    drawProgressLine(canvas, 0f, visibleFill, getColors().color(0));

    // Stop indicator at the end of the track.
    float stopSize = Math.min(getDensity() * 4f, getHeight());
    float stopInset = Math.min((getHeight() - stopSize) / 2f, getDensity() * 6f);
    getPaint().setStyle(Paint.Style.FILL);
    getPaint().setColor(getColors().color(0));
    int saved = canvas.save();
    try {
      // Mirrors around the center in RTL so the stop dot lands at the left end. restoreToCount in
      // finally always undoes the mirror.
      if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
        canvas.translate(getWidth() / 2f, getHeight() / 2f);
        canvas.scale(-1f, 1f);
        canvas.translate(-getWidth() / 2f, -getHeight() / 2f);
      }
      float trailingStop = getWidth() - stopSize / 2f - stopInset;
      float centerY = getHeight() / 2f;
      canvas.drawCircle(trailingStop, centerY, stopSize / 2f, getPaint());
      ViewGrain grain = getGrain();
      // Grain is drawn over the dot's shape only when grain is set, enabled and the paint is not
      // fully transparent. lineFill is reused as scratch.
      if (grain != null && getGrainEnabled() && getPaint().getAlpha() != 0) {
        Path stop = getLineFill();
        stop.rewind();
        stop.addCircle(trailingStop, centerY, stopSize / 2f, Path.Direction.CW);
        grain.draw(canvas, stop, getPaint().getAlpha());
      }
    } finally {
      canvas.restoreToCount(saved);
    }
  }

  @Override
  public final void doFrame(long frameTimeNanos) {
    // Cleared before scheduleMotion so that method can post the next frame.
    motionPosted = false;
    if (isAttachedToWindow() && isShown()) {
      float scale = frameScale();
      motion.fill.getMotion().frame(scale, frameTimeNanos);
    } else {
      // When detached or hidden, the fill jumps to the target instead of animating unseen.
      motion.fill.snapTo(motion.progress);
    }
    invalidate();
    scheduleMotion();
  }

  public final float frameScale() {
    // Returns 0 when animators are disabled, and 1 for NaN, infinite or negative scales. A
    // SecurityException is remembered so the read is never retried.
    if (!ValueAnimator.areAnimatorsEnabled()) return 0f;
    if (scaleReadDenied) return 1f;
    try {
      float scale = Matrix.readCachedAnimatorDurationScale(getContext());
      return Math.abs(scale) <= Float.MAX_VALUE && scale >= 0f ? scale : 1f;
    } catch (SecurityException denied) {
      scaleReadDenied = true;
      return 1f;
    }
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Resets the baseline so a value set while detached is not announced on attach.
    lastSemanticsProgress = progress;
  }

  @Override
  public final void onDetachedFromWindow() {
    // After snapping, scheduleMotion removes a posted frame callback once the motion is no longer
    // running. A pending semantics runnable is dropped as well.
    motion.fill.snapTo(motion.progress);
    scheduleMotion();
    removeCallbacks(semanticsChanged);
    semanticsPosted = false;
    super.onDetachedFromWindow();
  }

  @Nullable
  @Override
  public Float getAccessibilityProgress() {
    return progress;
  }

  public final void scheduleMotion() {
    // motionPosted ensures at most one frame callback is posted at a time.
    if (motion.fill.getMotion().getRunning() && !motionPosted) {
      motionPosted = true;
      choreographer.postFrameCallback(this);
    } else if (!motion.fill.getMotion().getRunning() && motionPosted) {
      choreographer.removeFrameCallback(this);
      motionPosted = false;
    }
  }

  public final void sourceContentEvent(int type) {
    AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
    event.setClassName(View.class.getName());
    event.setEnabled(true);
    event.setPackageName(getContext().getPackageName());
    event.setContentChangeTypes(type);
    event.setSource(this);
    // The event reaches accessibility only through the parent, so nothing is sent while
    // unparented.
    ViewParent parent = getParent();
    if (parent != null) {
      parent.requestSendAccessibilityEvent(this, event);
    }
  }
}
