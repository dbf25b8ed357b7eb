/*
 * Keeps a morph basis and an amplitude array, and computes how far a point is revealed as progress
 * sweeps past it.
 */
package app.garravan.reverb.nativeui;

import kotlin.math.MathKt;
import kotlin.ranges.RangesKt;

public final class ProgressiveWaveformGeometry {
    public WaveformMorphBasis basis = new WaveformMorphBasis(0);
    public float[] amplitudes = new float[0];

    public static float update$revealWeight(float progress, float center, float width) {
        if (progress >= 0.999f) return 1f;
        float distance = progress - center;
        if (distance >= 0f) return 1f;
        if (distance <= -width) return 0f;
        // Example: progress 0.4, center 0.5 and width 0.2 give a linear value of 0.5, which is
        // then smoothed.
        float linear = RangesKt.coerceIn((distance + width) / width, 0f, 1f);
        return MathKt.waveformSmoothStep(linear);
    }
}
