/*
 * Precomputes lookup tables over a parameter u that runs evenly from 0 to 1: a semicircle profile,
 * and the sine and cosine of u times 19, 31, 67 and 113 radians. Every array has length
 * pointCount, so callers can index them together instead of calling Math.sin and Math.cos.
 */
package garravan.ui.components.waveform;

public final class WaveformMorphBasis {
    public final int pointCount;
    public final float[] u;
    public final float[] circle;
    public final float[] sin19;
    public final float[] cos19;
    public final float[] sin31;
    public final float[] cos31;
    public final float[] sin67;
    public final float[] cos67;
    public final float[] sin113;
    public final float[] cos113;

    public WaveformMorphBasis(int requestedPointCount) {
        // Keeps at least two points, so last is never zero and i / last never divides by zero; a
        // request of 0 or 1 both give u = {0, 1}.
        int count = requestedPointCount < 2 ? 2 : requestedPointCount;
        this.pointCount = count;
        this.u = new float[count];
        this.circle = new float[count];
        this.sin19 = new float[count];
        this.cos19 = new float[count];
        this.sin31 = new float[count];
        this.cos31 = new float[count];
        this.sin67 = new float[count];
        this.cos67 = new float[count];
        this.sin113 = new float[count];
        this.cos113 = new float[count];

        float last = count - 1;
        for (int i = 0; i < count; i++) {
            float ratio = i / last;
            this.u[i] = ratio;

            // centered maps u onto -1..1, and circle[i] = sqrt(1 - centered²), which is 0 at both
            // ends and 1 in the middle. With five points, circle is 0, 0.866, 1, 0.866, 0. The
            // clamp keeps sqrt from receiving a small negative left by rounding.
            float centered = (ratio - 0.5f) * 2.0f;
            float edgeWeight = 1.0f - centered * centered;
            if (edgeWeight < 0.0f) edgeWeight = 0.0f;

            this.circle[i] = (float) Math.sqrt(edgeWeight);

            float dblRatio = 19.0f * ratio;
            this.sin19[i] = (float) Math.sin(dblRatio);
            this.cos19[i] = (float) Math.cos(dblRatio);
            dblRatio = 31.0f * ratio;
            this.sin31[i] = (float) Math.sin(dblRatio);
            this.cos31[i] = (float) Math.cos(dblRatio);
            dblRatio = 67.0f * ratio;
            this.sin67[i] = (float) Math.sin(dblRatio);
            this.cos67[i] = (float) Math.cos(dblRatio);
            dblRatio = 113.0f * ratio;
            this.sin113[i] = (float) Math.sin(dblRatio);
            this.cos113[i] = (float) Math.cos(dblRatio);
        }
    }
}
