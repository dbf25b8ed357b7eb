/*
 * Ranking key for pointer hits: natural ordering puts any score inside the layer before any
 * outside it, then orders by ascending distance. For example (5, inside) sorts before (1,
 * outside), and (2, inside) before (3, inside). compareTo returns zero exactly when equals is
 * true, so sorted sets and maps keep every distinct score.
 */
package app.garravan.reverb;

public final class NativePointerHitScore implements Comparable<NativePointerHitScore> {
    public final float distance;
    public final boolean inLayer;

    public NativePointerHitScore(float distance, boolean inLayer) {
        this.distance = distance;
        this.inLayer = inLayer;
    }

    // Hits inside the layer rank first, then nearer hits.
    @Override
    public final int compareTo(NativePointerHitScore score) {
        boolean inLayer = this.inLayer;
        boolean otherInLayer = score.inLayer;
        if (inLayer != otherInLayer) {
            return inLayer ? -1 : 1;
        }
        // Float.compare orders NaN after every number and -0.0 before 0.0.
        return Float.compare(this.distance, score.distance);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativePointerHitScore)) {
            return false;
        }
        NativePointerHitScore nativePointerHitScore = (NativePointerHitScore) obj;
        return Float.compare(this.distance, nativePointerHitScore.distance) == 0 && this.inLayer == nativePointerHitScore.inLayer;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.inLayer) + (Float.hashCode(this.distance) * 31);
    }

    public final String toString() {
        return "NativePointerHitScore(distance=" + this.distance + ", inLayer=" + this.inLayer + ")";
    }
}
