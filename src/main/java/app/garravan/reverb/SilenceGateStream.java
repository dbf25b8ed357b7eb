package app.garravan.reverb;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import kotlin.ranges.RangesKt;

/**
 * Silence gate over interleaved PCM of any sample format and channel count, fed in any slicing
 * of whole frames. Each full analysis window is compared per bin against the curve's thresholds;
 * windows above it, and those within the hold time after one, go to the output, and a gap is
 * reported where dropped audio follows kept audio. A disabled gate passes everything. The bytes
 * handed to the output belong to the stream and are reused: consumers must not write them and
 * must consume them before [accept] returns. Not thread-safe.
 */
public final class SilenceGateStream {
  public final int sampleRate;
  public final byte channels;
  public final PcmSampleFormat format;
  public final SilenceGateConfig config;
  public final SilenceGateOutput output;
  public final Function2<SilenceSpectrum, Integer, Unit> onSpectrum;
  public final SilenceSpectrum spectrum;
  // Interleaved frames waiting for the next analysis window.
  public final byte[] buffer;
  // Scratch window for boundary analysis, allocated on first use.
  public final Lazy<byte[]> boundaryBuffer$delegate =
      LazyKt.lazy(new SilenceGateStream$$ExternalSyntheticLambda0(this, (byte) 0));
  // Linear per-bin keep thresholds from the curve (10^(dB/10)) between 20 Hz and 20 kHz,
  // infinite outside it.
  public final double[] thresholds;
  public int frames;
  public long sourceFrame;
  // Frames still passed after the last window above the curve.
  public long holdFrames;
  public boolean failed, finished, lastKept;
  public final double minimumThresholdPower;

  public SilenceGateStream(
      int sampleRate,
      int channels,
      PcmSampleFormat format,
      SilenceGateConfig config,
      SilenceGateOutput output,
      @Nullable Function2<SilenceSpectrum, Integer, Unit> onSpectrum) {
    this.sampleRate = sampleRate;
    this.channels = (byte) channels;
    this.format = format;
    this.config = config;
    this.output = output;
    this.onSpectrum = onSpectrum;
    spectrum = new SilenceSpectrum(sampleRate, channels, format);
    config.validate();
    double[] limits = new double[spectrum.getBinCount()];
    for (int bin = 0; bin < limits.length; bin++) {
      // Bin centre frequency, e.g. bin 10 of a 1024-point window at 48000 Hz is 468.75 Hz.
      double hz = (double) bin * spectrum.getSampleRate() / spectrum.getSize();
      // Bins outside 20 Hz to 20 kHz get an infinite threshold so they can never trigger a keep.
      limits[bin] = (hz >= 20.0 && hz <= 20_000.0) ? Math.pow(10.0, config.threshold(hz) / 10.0) : Double.POSITIVE_INFINITY;
    }
    thresholds = limits;
    // Holds exactly one analysis window of interleaved frames.
    buffer = new byte[spectrum.getSize() * spectrum.getFrameBytes()];
    Iterator<?> points = config.getPoints().iterator();
    // An empty curve is rejected here, after validate, because a minimum needs at least one point.
    if (!points.hasNext()) {
      throw new NoSuchElementException();
    }
    int minDb = ((SilencePoint) points.next()).db;
    while (points.hasNext()) {
      int db = ((SilencePoint) points.next()).db;
      if (minDb > db) {
        minDb = db;
      }
    }
    // The quietest point, as linear power, is the floor used to find transient channels at stream
    // edges.
    minimumThresholdPower = Math.pow(10.0, minDb / 10.0);
  }

  /** Appends whole frames; every window that fills up is analyzed and emitted before this returns. */
  public void accept(byte[] bytes, int offset, int length) {
    // Once failed or finished the buffered state is not trusted, so further input is refused.
    if (finished || failed) {
      throw new IllegalStateException("Check failed.");
    }
    int frameBytes = spectrum.getFrameBytes();
    int size = spectrum.getSize();
    // Written as offset > bytes.length - length so offset + length cannot overflow.
    if (offset < 0 || length < 0 || offset > bytes.length - length || length % frameBytes != 0) {
      throw new IllegalArgumentException("Failed requirement.");
    }
    int end = offset + length;
    while (offset < end) {
      try {
        // Copies only up to the end of the window, e.g. 300 frames spare of a 1024 window takes
        // 300 frames' bytes.
        int chunk = Math.min(end - offset, (size - frames) * frameBytes);
        System.arraycopy(bytes, offset, buffer, frames * frameBytes, chunk);
        offset += chunk;
        frames += chunk / frameBytes;
        if (frames == size) {
          emit(spectrum.getHop());
        }
      } catch (Throwable e) {
        failed = true;
        throw e;
      }
    }
  }

  /**
   * Analyzes one boundary window in the boundary scratch buffer, with only the channels in
   * [survivors] copied and silence in the rest.
   */
  public boolean boundaryExceeds(int survivors, boolean atStart) {
    byte[] window = boundaryBuffer$delegate.getValue();
    // Silence is 128 for unsigned 8-bit samples, 0 otherwise.
    Arrays.fill(window, 0, window.length, format == PcmSampleFormat.PCM_8 ? (byte) 128 : (byte) 0);
    int have = frames, size = spectrum.getSize(), hop = spectrum.getHop();
    // Only up to one hop of real frames is placed; fewer exist when the stream is shorter.
    int last = Math.min(have, hop);
    // At the start the first frame lands at index hop; at the end the last frame lands just
    // before hop. Positions outside the buffered frames repeat the nearest edge frame.
    int startSrc = atStart ? 0 : have - last, winStart = atStart ? hop : (hop - last);
    for (int i = 0; i < size; i++) {
      // Clamping repeats the edge frame; with have equal to 0 the range is empty and this throws.
      int src = RangesKt.coerceIn(startSrc + i - winStart, 0, have - 1);
      for (int c = 0; c < channels; c++) {
        // Bit c of survivors selects channel c; unselected channels stay silent.
        if ((survivors & (1 << c)) != 0) {
          int from = src * spectrum.getFrameBytes() + c * format.getBytesPerSample();
          System.arraycopy(buffer, from, window, i * spectrum.getFrameBytes() + c * format.getBytesPerSample(), format.getBytesPerSample());
        }
      }
    }
    spectrum.analyze(size, false, window);
    // Listeners see boundary windows too, with no frames taken.
    if (onSpectrum != null) {
      onSpectrum.invoke(spectrum, 0);
    }
    // A disabled gate never keeps on boundary analysis, though listeners were still notified.
    return config.getEnabled() && spectrum.classify(thresholds, config, 1.0) == SilenceGateDecision.BASELINE;
  }

  public void emit(int take) {
    // Normally a full window; the whole window is analyzed even though only take frames leave.
    int window = frames;
    // The stream's first window, and its last once finished, get boundary analysis whenever
    // the gate or a listener needs it.
    boolean boundary = (config.getEnabled() || onSpectrum != null) && (sourceFrame == 0 || finished);
    spectrum.analyze(window, boundary, buffer);
    int window_bytes = spectrum.getFrameBytes();
    if (onSpectrum != null) {
      onSpectrum.invoke(spectrum, take);
    }
    boolean keep = config.getEnabled() && spectrum.classify(thresholds, config, 1.0) == SilenceGateDecision.BASELINE;
    if (config.getEnabled() || onSpectrum != null) {
      // Channels with a transient at an edge of the stream are analyzed again on their own.
      double minimumThresholdPower = this.minimumThresholdPower;
      int first = sourceFrame == 0 ? spectrum.boundaryTransientChannels(
              true,
              minimumThresholdPower)
          : 0;
      int last = finished ? spectrum.boundaryTransientChannels(false, minimumThresholdPower) : 0;
      if (first != 0) {
        // Either boundary pass can only add a keep, never remove one found on the full window.
        keep = boundaryExceeds(first, true) || keep;
      }
      if (last != 0) {
        keep = boundaryExceeds(last, false) || keep;
      }
    }
    // Audio inside the hold time passes even when this window alone is below the curve.
    boolean pass = !config.getEnabled() || keep || holdFrames > 0;
    if (keep) {
      // Hold for 200 ms after a window above the curve.
      holdFrames = sampleRate * 200L / 1000L;
    } else {
      // Clamped at zero so a long silence cannot make the hold negative.
      holdFrames = Math.max(holdFrames - take, 0L);
    }
    if (pass) {
      output.audio(take * window_bytes, sourceFrame, buffer);
    } else if (lastKept) {
      output.gap();
    }
    lastKept = pass;
    sourceFrame += take;
    // Shifts the unconsumed overlap to the front so the next window continues from it.
    System.arraycopy(buffer, take * window_bytes, buffer, 0, frames * window_bytes - take * window_bytes);
    frames -= take;
  }
}
