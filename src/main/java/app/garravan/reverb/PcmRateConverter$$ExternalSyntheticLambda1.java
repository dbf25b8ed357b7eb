/*
 * Function0 that builds and returns a new float lookup table of a windowed sinc, with one entry
 * per 1/1024 step of x from 0 to 32.
 */
package app.garravan.reverb;

import kotlin.jvm.functions.Function0;

public final class PcmRateConverter$$ExternalSyntheticLambda1 implements Function0 {
    // Blackman-windowed sinc, sampled 1024 times per unit over 32 zero crossings.
    @Override
    public final Object invoke() {
        // The size is 32 * 1024 + 1, so the last entry falls exactly on x = 32.
        float[] table = new float[32769];
        for (int index = 0; index < 32769; index++) {
            double x = index / 1024.0;
            float value;
            // At x = 0, sin(phase)/phase would be 0/0, so the limit 1 is stored instead.
            if (index == 0) {
                value = 1.0F;
            } else {
                double phase = 3.141592653589793 * x;
                double partialWindow = Math.cos(phase / 32.0) * 0.5 + 0.42;
                // The window is 1 at x = 0 and 0.42 - 0.5 + 0.08 = 0 at x = 32.
                double window = Math.cos(x * 6.283185307179586 / 32.0) * 0.08 + partialWindow;
                value = (float) (Math.sin(phase) / phase * window);
            }
            table[index] = value;
        }
        return table;
    }
}
