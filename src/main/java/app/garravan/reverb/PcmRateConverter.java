/*
 * Resamples PCM audio by reading frames through a PcmFrameSamples callback at fractional
 * positions. Each sample call either interpolates linearly between two neighbouring frames or,
 * when the radius is nonzero, sums windowed-sinc weights over nearby frames using a per-thread
 * workspace. The kernel shape comes from one lazily built lookup table shared by all instances.
 * Interruption checks run at construction and periodically during sampling.
 */
package app.garravan.reverb;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.ranges.RangesKt;

/**
 * Reads resampled samples on demand from a source of {@code sourceFrames} frames.
 */
public final class PcmRateConverter {
    /**
     * One workspace per thread, so converters running on different threads never share a weight
     * buffer.
     */
    public static final ThreadLocal<PcmRateConverter$KernelWorkspace> workspace =
            ThreadLocal.withInitial(PcmRateConverter$KernelWorkspace::new);
    // Windowed-sinc kernel sampled at 1024 points per source frame.
    public static final Lazy<float[]> table = LazyKt.lazy(() -> {
        // x = index / 1024 spans 0 to 32 source frames; index 0 stores 1 to avoid the 0/0 of
        // sin(x)/x, and index 1024 (x = 1) comes out near zero because sin(π) is about 0.
        float[] values = new float[32769];
        for (int index = 0; index < values.length; index++) {
            double x = index / 1024.0;
            if (x < 1.0e-12) {
                values[index] = 1.0f;
            } else {
                double angle = Math.PI * x;
                values[index] = (float) ((Math.sin(angle) / angle)
                        * (0.42 + 0.5 * Math.cos(Math.PI * x / 16.0) + 0.08 * Math.cos(Math.PI * x / 8.0)));
            }
        }
        return values;
    });
    /**
     * Counts sample calls to pace the interruption checks.
     */
    public int observations;
    public final int sourceFrames;
    public final PcmFrameSamples readSample;
    public final int radius;
    // With a kernel, the low-pass cutoff scales with the rate ratio.
    public final double cutoff;

    public PcmRateConverter(int sourceFrames, double speed, PcmFrameSamples readSample) {
        this.sourceFrames = sourceFrames;
        this.readSample = readSample;
        radius = MainActivityKt.pcmResamplingRadius(speed);
        // Example: speed 2 with a nonzero radius gives cutoff 0.45; radius 0 keeps 1.0 and uses
        // linear interpolation instead of the kernel.
        cutoff = radius > 0 ? 0.9 / speed : 1.0;
        // sourceFrames must be positive because sample clamps every index into 0 through
        // sourceFrames − 1.
        if (sourceFrames <= 0) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        MainActivityKt.checkPcmConversionNotInterrupted();
    }

    public final float sample(double position, int channel) {
        // Checks on the first call and then every 256th, since the low eight bits return to zero
        // every 256 increments, including after int overflow.
        if ((observations++ & 0xff) == 0) {
            MainActivityKt.checkPcmConversionNotInterrupted();
        }
        // Rejects NaN and both infinities: NaN fails the comparison and infinities exceed
        // Double.MAX_VALUE.
        if (!(Math.abs(position) <= Double.MAX_VALUE)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // Example: position 3.25 gives base 3 and phase 0.25; positions past the end clamp base to
        // the last frame and phase to at most 1, and negative positions give base 0 with phase 0.
        int base = RangesKt.coerceIn((int) Math.floor(position), 0, sourceFrames - 1);
        double phase = RangesKt.coerceIn(position - base, 0.0, 1.0);
        if (radius == 0) {
            float first = readSample.sample(base, channel);
            // At the last frame the neighbour is that same frame, so the result stays that frame's
            // value.
            return (readSample.sample(Math.min(base + 1, sourceFrames - 1), channel) - first) * (float) phase + first;
        }
        PcmRateConverter$KernelWorkspace shared = workspace.get();
        // A nested call gets its own workspace so it never overwrites one in progress.
        PcmRateConverter$KernelWorkspace kernel = shared.inUse ? new PcmRateConverter$KernelWorkspace() : shared;
        kernel.prepare(cutoff, phase, radius);
        kernel.inUse = true;
        double value;
        double weightSum;
        try {
            int count = kernel.count;
            value = 0.0;
            for (int index = 0; index < count; index++) {
                // Reads frames base − radius through base + radius, clamped to the source so edges
                // repeat the first or last frame; long arithmetic keeps the index sum from
                // overflowing. Example: radius 2 with base 10 reads frames 8 through 12.
                value += readSample.sample((int) RangesKt.coerceIn((long) base + index - radius, 0L,
                        sourceFrames - 1L), channel) * kernel.weights[index];
            }
            weightSum = kernel.weightSum;
        } finally {
            kernel.inUse = false;
        }
        // Dividing by the weight sum normalizes the kernel, so a constant input comes out
        // unchanged.
        return (float) (value / weightSum);
    }
}
