/*
 * Turns a header position and a safe window into consecutive frame blocks for unity-rate shuttle,
 * advancing nextFrame by one hop, or one prime on a reset, per returned block. Each next call
 * clamps everything to the window's whole frames, decides whether to continue from nextFrame or
 * re-anchor at the header, and returns null when no block should be produced yet.
 */
package app.garravan.reverb;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

/**
 * Frame cursor for unity-rate shuttle blocks. The anchor is kept in frames rather than seconds,
 * so fractional steps are not rounded twice; a jump beyond the re-anchor distance resets it.
 */
public final class ShuttleUnityCursor {
  public final int sampleRate;
  public final boolean reverse;
  public final int direction;
  public final int hop;
  public final int prime;
  public final int reanchor;
  public final int taper;
  /**
   * Frame where the next block starts; null until the first block is returned, which forces a
   * reset.
   */
  public Long nextFrame;

  public ShuttleUnityCursor(int sampleRate, boolean reverse) {
    super();
    this.sampleRate = sampleRate;
    this.reverse = reverse;
    this.direction = (reverse ? -1 : 1);
    // At 48000 Hz: hop 768 (16 ms), prime 1152 (24 ms), reanchor 3072 (64 ms), taper 96 (2 ms);
    // all but taper are clamped to at least 1.
    int hopRounded = MathKt.roundToInt(sampleRate * 0.016);
    this.hop = (hopRounded < 1 ? 1 : hopRounded);
    int primeRounded = MathKt.roundToInt(sampleRate * 0.024);
    this.prime = (primeRounded < 1 ? 1 : primeRounded);
    int reanchorRounded = MathKt.roundToInt(sampleRate * 0.064);
    this.reanchor = (reanchorRounded < 1 ? 1 : reanchorRounded);
    this.taper = MathKt.roundToInt(sampleRate * 0.002);
  }


  public final Double heldTailStartSeconds(int frames) {
    Double returned = null;
    Number nextFrame = this.nextFrame;
    if (nextFrame != null) {
      // Steps back from the cursor against the motion direction. Example: forward at 48000 Hz,
      // nextFrame 48000 and 768 frames give 47232, which is 0.984 s.
      long held = nextFrame.longValue() - this.direction * (long) frames;
      double result = held / (double) this.sampleRate;
      returned = result;
    }
    return returned;
  }

  public final ShuttleUnityBlock next(
      double header,
      double safeStart,
      double safeEnd,
      int generationSafetyFrames) {
    long first = RangeExportAudioKt.firstFullShuttleFrame(safeStart, this.sampleRate);
    double endFrameExact = safeEnd * this.sampleRate;
    // Two ulps of slack let a product that falls just short of a whole number through rounding
    // error floor to that number.
    long endFrame = (long) Math.floor(endFrameExact + (Math.ulp(endFrameExact) * 2.0));
    ShuttleUnityBlock returned = null;
    // An empty or inverted window yields null.
    if (endFrame > first) {
      long rawHeaderFrame = MathKt.roundToLong(
          RangesKt.coerceIn(header, safeStart, safeEnd) * this.sampleRate);

      long headerFrame = RangesKt.coerceIn(rawHeaderFrame, first, endFrame);
      Long next = null;
      Long nextFrame = this.nextFrame;
      if (nextFrame != null) {
        next = RangesKt.coerceIn(nextFrame.longValue(), first, endFrame);
      }
      // Re-anchors when there is no cursor yet, the header has moved more than reanchor frames
      // past it in the motion direction, or the cursor is more than reanchor frames beyond the
      // largest lead a block may leave; a cursor within that lead is kept.
      boolean reset = (next == null)
          || ((headerFrame - next) * this.direction > this.reanchor)
          || ((next - headerFrame) * this.direction
              > (this.hop * 2L) + generationSafetyFrames + this.reanchor);
      boolean reverse = this.reverse;
      int prime = this.prime;
      long requestedFrame;
      if (!reset) {
        if (next == null) {
          throw new IllegalStateException("Required value was null.");
        }
        requestedFrame = next.longValue();
      } else {
        // A reset at the motion edge steps back one prime block so that a full block still fits.
        if (!reverse && headerFrame == endFrame) {
          long backed = endFrame - prime;

          requestedFrame = (backed < first ? first : backed);
        } else if (reverse && headerFrame == first) {
          // Reverse reset at the first frame starts prime frames above it, so the block runs back
          // down to first.
          long stepped = prime + first;
          requestedFrame = (stepped > endFrame ? endFrame : stepped);
        } else {
          requestedFrame = headerFrame;
        }
      }
      int hop = this.hop;
      // A cursor already more than hop plus safety frames ahead of the header gets no block this
      // time, and null is returned.
      boolean bounded = !reset
          && ((requestedFrame - headerFrame) * this.direction
              > hop + generationSafetyFrames);
      if (!(bounded)) {

        // Frames left before the window edge in the motion direction; zero means the edge is
        // reached and null is returned.
        long motion = reverse ? (requestedFrame - first) : (endFrame - requestedFrame);
        if (!(motion == 0L)) {
          long reveal = reset ? prime : hop;
          long fit = motion;
          // A remainder of at most taper frames beyond reveal is folded into this block: with hop
          // 768 and taper 96, 850 left gives one 850-frame block, while 1000 left gives 768.
          if (motion > reveal + this.taper) {
            fit = reveal;
          }
          // Refuses a block that would put the cursor more than two hops plus safety ahead of the
          // header.
          if (!(!reset
              && ((requestedFrame - headerFrame) * this.direction + fit)
                  > ((hop * 2L) + generationSafetyFrames))) {
            long advancedFrame = requestedFrame + ((long) (this.direction * fit));
            this.nextFrame = Long.valueOf(advancedFrame);
            long start = Math.min(requestedFrame, advancedFrame);
            long end = Math.max(requestedFrame, advancedFrame);
            // Example at 48000 Hz forward, window 0..48000: a first call with header 1000 resets
            // and returns 1000..2152 with nextFrame 2152; a later call with header 1500 and safety
            // 0 has lead 652, fits 768 and returns 2152..2920.
            returned = new ShuttleUnityBlock(start, end, first, endFrame, this.reverse, reset);
          }
        }
      }
    }
    return returned;
  }
}
