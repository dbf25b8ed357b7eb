/*
 * Frame budgets derived from the sample rate, plus mutable tracking fields that start as alignment
 * on, zero lookahead and null history.
 */
package app.garravan.reverb;

import kotlin.math.MathKt;

public final class ShuttleRenderBudget {
  public final long lowWaterFrames;
  public final int extraFrames;
  public boolean phaseAlignmentEnabled = true;
  public int extraUnityLookaheadFrames;
  public Long lastUnityPressure;
  public Long lastGrainPressure;
  public Integer previousUnderruns;

  public ShuttleRenderBudget(int sampleRate) {
    super();
    // 4 ms of frames, rounded: 192 at 48000 Hz, and 176.4 rounds to 176 at 44100 Hz.
    this.lowWaterFrames = MathKt.roundToLong(sampleRate * 0.004);
    // 8 ms of frames: 384 at 48000 Hz.
    this.extraFrames = MathKt.roundToInt(sampleRate * 0.008);
  }
}
