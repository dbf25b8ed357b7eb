package app.garravan.reverb;

import kotlin.math.MathKt;

/**
 * Target frame-boundary accumulator.
 *
 * <p>An instance is single-writer. Input frames counted at a possibly changing sample rate are
 * converted to target-rate frames in quotient/remainder form; the leftover fraction of earlier rates
 * is carried separately and the result is rounded to the nearest target frame boundary.</p>
 */
public final class TargetFrameAccumulator {
  public final int targetSampleRate;
  public long wholeFrames;
  public double earlierRateFraction;
  public int activeSampleRate;
  public long activeRemainder;

  public TargetFrameAccumulator(int targetSampleRate) {
    this.targetSampleRate = targetSampleRate;
    require(targetSampleRate > 0);
  }

  public final long feed(int sampleRate, long frames) {
    require(frames >= 0L);
    require(sampleRate > 0);
    // Zero frames leave the state unchanged, including the active rate.
    if (frames == 0L) {
      return roundedBoundary();
    }
    // A rate change ends the exact remainder arithmetic for the old rate, so its leftover must be
    // moved out before activeRemainder is reused.
    if (activeSampleRate != sampleRate) {
      if (activeSampleRate != 0 && activeRemainder != 0L) {
        // Fold the finished rate's leftover fraction into the carried fraction; any whole frame moves
        // into wholeFrames so the carried fraction stays below one.
        double scaledFraction = (double) activeRemainder / (double) activeSampleRate + earlierRateFraction;
        long scaledWhole = (long) scaledFraction;
        wholeFrames = Math.addExact(wholeFrames, scaledWhole);
        earlierRateFraction = scaledFraction - scaledWhole;
      }
      activeSampleRate = sampleRate;
      activeRemainder = 0L;
    }
    // Whole seconds scale exactly; only the sub-second remainder needs the division. At 44100 Hz
    // into 48000, 88200 frames give 2 * 48000 = 96000.
    long inputWhole = frames / sampleRate;
    long inputRemainder = frames % sampleRate;
    long scaledRemainder = inputRemainder * targetSampleRate;
    long wholeContribution = Math.addExact(
        Math.multiplyExact(inputWhole, (long) targetSampleRate),
        scaledRemainder / sampleRate);
    // The old remainder and the new scaled remainder are both below sampleRate, so their sum is
    // below twice sampleRate and the carry is at most one frame.
    long combinedRemainder = activeRemainder + (scaledRemainder % sampleRate);
    wholeFrames = Math.addExact(
        wholeFrames,
        Math.addExact(wholeContribution, combinedRemainder / sampleRate));
    activeRemainder = combinedRemainder % sampleRate;
    return roundedBoundary();
  }

  public final long roundedBoundary() {
    long fractionRounding;
    // With no carried fraction, rounding stays in exact integers: a remainder of at least half the
    // rate rounds up.
    if (earlierRateFraction == 0.0d) {
      fractionRounding = activeSampleRate != 0 && activeRemainder * 2L >= activeSampleRate ? 1L : 0L;
    } else {
      // A carried fraction forces floating-point rounding. It still adds at most one frame,
      // because both parts are below one.
      fractionRounding = MathKt.roundToLong((double) activeRemainder / (double) activeSampleRate + earlierRateFraction);
    }
    return Math.addExact(wholeFrames, fractionRounding);
  }

  private static void require(boolean condition) {
    if (!condition) {
      throw new IllegalArgumentException("Failed requirement.");
    }
  }
}
