/*
 * Validates a 16-bit PCM filtering request and, when the native library is available and the
 * parameters fall in the supported band, runs it through a native scratch object; otherwise it
 * returns null. A worker thread may call openRun to register one Scratch in the thread-local, so
 * repeated filter calls reuse one native handle until the returned ScratchLease is closed; without
 * that lease each call creates and frees a handle. Every native call receives the shared
 * checkpoint so interruption can be checked during conversion.
 */
package app.garravan.reverb;

import java.io.Closeable;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/** Native PCM filtering for shuttle playback. */
public final class ShuttlePcmNative {
  public static final ShuttlePcmNative INSTANCE = new ShuttlePcmNative();

  /**
   * Lazy and synchronized: the probe value is read once on first use, and later changes to
   * PcmAvailabilityProbe.available are not seen.
   */
  public static final Lazy available$delegate =
      LazyKt.lazy(
          new Function0<Boolean>() {
            @Override
            public Boolean invoke() {
              return PcmAvailabilityProbe.available;
            }
          });
  /**
   * Holds the Scratch registered by openRun for the current thread; null on threads that never
   * opened a run.
   */
  public static final ThreadLocal<Scratch> workerScratch = new ThreadLocal<Scratch>();
  /** Checkpoint passed to every native call; aborts when the conversion was interrupted. */
  public static final ShuttlePcmCheckpoint admissionCheckpoint = new ShuttlePcmCheckpoint();

  private ShuttlePcmNative() {
  }

  /**
   * Filters 16-bit mono or stereo PCM frames natively; returns null when the native path does
   * not apply.
   */
  public static float[] filter(
      byte[] encodedFrames,
      int firstInputFrame,
      int inputFrameCount,
      int channelCount,
      boolean flush,
      int targetFrames,
      int filterSourceWidth,
      double dither) {
    float[] filtered;
    // Only 1 or 2 channels pass; any other count throws at the final else.
    if (1 <= channelCount && channelCount < 3) {
      // Bounds are computed in long so large frame indices cannot overflow int; each frame takes
      // channelCount * 2 bytes. Example: first 10, count 100, stereo needs 440 bytes.
      if (!(firstInputFrame >= 0)
          || !(inputFrameCount > 0)
          || !(((long) firstInputFrame + (long) inputFrameCount) * channelCount * 2
              <= encodedFrames.length)) {
        throw new IllegalArgumentException("Failed requirement.");
      } else if (!(1 <= targetFrames && targetFrames <= inputFrameCount)) {
        throw new IllegalArgumentException("Failed requirement.");
      } else if (!(1 <= filterSourceWidth && filterSourceWidth <= targetFrames)) {
        throw new IllegalArgumentException("Failed requirement.");
      } else if (!(Math.abs(dither) <= Double.MAX_VALUE) || !(dither >= 1.0)) {
        throw new IllegalArgumentException("Failed requirement.");
      } else if (!(targetFrames == 1)
          && !(dither == ((double) (inputFrameCount - 1)) / (targetFrames - 1))) {
        throw new IllegalArgumentException("Failed requirement.");
      } else {
        MainActivityKt.checkPcmConversionNotInterrupted();
        // Returns null without native work when dither is exactly 1, inputFrameCount exceeds 6913,
        // dither exceeds 6, or the library is unavailable.
        if ((dither <= 1.0)
            || (inputFrameCount > 6913)
            || (dither > 6.0)
            || !(Boolean) available$delegate.getValue()) {
          filtered = null;
        } else {
          filtered = null;
          Scratch retained = workerScratch.get();
          // Without a registered run, a temporary Scratch is made and closed in the outer finally,
          // so its handle lives for this call only.
          Scratch scratch = (retained == null) ? new Scratch() : retained;
          try {
            // A Scratch already in use on this thread is not reentered; filtered stays null.
            if (!scratch.inUse) {
              scratch.inUse = true;
              try {
                long handle = scratch.handle;
                Runnable checkpoint = admissionCheckpoint;
                ShuttlePcmNative pcmNative = ShuttlePcmNative.INSTANCE;
                // The native handle is created lazily, once per Scratch, from the converter table;
                // storing it lets later calls on a registered Scratch reuse it.
                if (handle == 0L) {
                  handle = pcmNative.createScratchNative(
                      (float[]) PcmRateConverter.table$delegate.getValue(), checkpoint);
                  scratch.handle = handle;
                }
                filtered = pcmNative.filterWithScratchNative(
                    handle,
                    encodedFrames,
                    firstInputFrame,
                    inputFrameCount,
                    channelCount,
                    flush,
                    targetFrames,
                    filterSourceWidth,
                    dither,
                    checkpoint);
              } finally {
                // Cleared even when the native call throws, so the registered Scratch stays
                // usable.
                scratch.inUse = false;
              }
            }
          } finally {
            if (retained == null) {
              scratch.close();
            }
          }
          // Checked again after the call, so an interruption during native work is noticed before
          // the result is returned.
          MainActivityKt.checkPcmConversionNotInterrupted();
        }
      }
    } else {
      throw new IllegalArgumentException("Failed requirement.");
    }
    return filtered;
  }

  /** Opens one extraction worker's private scratch lease. */
  public static ScratchLease openRun() {
    ThreadLocal<Scratch> workerScratch = ShuttlePcmNative.workerScratch;
    // Only one run may be open per thread; a second openRun without closing the first throws
    // IllegalStateException.
    if (!(workerScratch.get() == null)) {
      throw new IllegalStateException("Check failed.");
    }
    Scratch scratch = new Scratch();
    ScratchLease retained = new ScratchLease(scratch);
    workerScratch.set(scratch);
    return retained;
  }

  /** Owns one reusable native scratch handle. */
  public static final class Scratch implements Closeable {
    public long handle;
    public boolean inUse;

    @Override
    public void close() {
      // The handle is zeroed before release, so a second close does nothing.
      long handle = this.handle;
      this.handle = 0L;
      if (handle != 0L) {
        ShuttlePcmNative.INSTANCE.releaseScratchNative(handle);
      }
    }
  }

  private native long createScratchNative(float[] table, Runnable checkpoint);

  private native float[] filterWithScratchNative(
      long handle,
      byte[] encodedFrames,
      int firstInputFrame,
      int inputFrameCount,
      int channelCount,
      boolean flush,
      int targetFrames,
      int filterSourceWidth,
      double dither,
      Runnable checkpoint);

  native void releaseScratchNative(long handle);

}
