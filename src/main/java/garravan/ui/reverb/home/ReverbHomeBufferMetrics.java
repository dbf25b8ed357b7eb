/*
 * An immutable pair of a buffer length in seconds and a size in bytes, compared by value.
 */
package garravan.ui.reverb.home;

public final class ReverbHomeBufferMetrics {
    public final long bytes;
    public final float seconds;

    /**
     * Arguments come in the order seconds then bytes, the reverse of the field declarations.
     */
    public ReverbHomeBufferMetrics(float seconds, long bytes) {
        this.seconds = seconds;
        this.bytes = bytes;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ReverbHomeBufferMetrics)) {
            return false;
        }
        ReverbHomeBufferMetrics reverbHomeBufferMetrics = (ReverbHomeBufferMetrics) other;
        // Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Float.hashCode.
        return Float.compare(this.seconds, reverbHomeBufferMetrics.seconds) == 0 && this.bytes == reverbHomeBufferMetrics.bytes;
    }

    @Override
    public final int hashCode() {
        // The hash is Float.hashCode(seconds) * 31 + Long.hashCode(bytes).
        return Long.hashCode(this.bytes) + (Float.hashCode(this.seconds) * 31);
    }

    @Override
    public final String toString() {
        return "ReverbHomeBufferMetrics(seconds=" + this.seconds + ", bytes=" + this.bytes + ")";
    }
}
