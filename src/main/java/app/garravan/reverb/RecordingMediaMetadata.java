/*
 * Immutable value that pairs a recording's duration in milliseconds with a codec summary string,
 * and compares and hashes them by both fields together.
 */
package app.garravan.reverb;

public final class RecordingMediaMetadata {
    public final long durationMillis;
    public final String codecSummary;

    public RecordingMediaMetadata(long durationMillis, String codecSummary) {
        this.durationMillis = durationMillis;
        this.codecSummary = codecSummary;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof RecordingMediaMetadata) {
            RecordingMediaMetadata metadata = (RecordingMediaMetadata) other;
            // Two instances are equal only when both the duration and the codec summary match; the
            // class is final, so instanceof here is an exact type check.
            return this.durationMillis == metadata.durationMillis && this.codecSummary.equals(metadata.codecSummary);
        }
        return false;
    }

    public final int hashCode() {
        // Both fields feed the hash, which keeps it in line with equals; for example, a duration
        // of 1000 gives Long.hashCode 1000, times 31 is 31000, which is added to the codec
        // summary's hash.
        return this.codecSummary.hashCode() + (Long.hashCode(this.durationMillis) * 31);
    }

    public final String toString() {
        return "RecordingMediaMetadata(durationMillis=" + this.durationMillis + ", codecSummary=" + this.codecSummary + ")";
    }
}
