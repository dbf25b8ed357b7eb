/*
 * Immutable value holding one reading of preview playback: a position and a queued-until point in
 * seconds, the elapsed-realtime millisecond stamp when it was taken, and a count of accepted write
 * frames. Equality, hashing and text form all cover the four fields.
 */
package app.garravan.reverb;

public final class PreviewPlaybackSample {
    public final double positionSeconds;
    public final long sampledAtElapsedRealtimeMillis;
    public final double queuedUntilSeconds;
    public final long acceptedWriteFrames;

    /**
     * Argument order differs from field order: queuedUntilSeconds is second and the timestamp
     * third, so positional callers must follow this signature, not the field list.
     */
    public PreviewPlaybackSample(
        double positionSeconds,
        double queuedUntilSeconds,
        long sampledAtElapsedRealtimeMillis,
        long acceptedWriteFrames
    ) {
        this.positionSeconds = positionSeconds;
        this.sampledAtElapsedRealtimeMillis = sampledAtElapsedRealtimeMillis;
        this.queuedUntilSeconds = queuedUntilSeconds;
        this.acceptedWriteFrames = acceptedWriteFrames;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PreviewPlaybackSample)) {
            return false;
        }
        PreviewPlaybackSample sample = (PreviewPlaybackSample) other;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==,
        // which keeps equals consistent with Double.hashCode.
        if (Double.compare(positionSeconds, sample.positionSeconds) != 0) {
            return false;
        }
        if (sampledAtElapsedRealtimeMillis != sample.sampledAtElapsedRealtimeMillis) {
            return false;
        }
        if (Double.compare(queuedUntilSeconds, sample.queuedUntilSeconds) != 0) {
            return false;
        }
        return acceptedWriteFrames == sample.acceptedWriteFrames;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, so samples that are equal
        // under equals always hash alike.
        int hash = Double.hashCode(positionSeconds) * 31;
        hash = (Long.hashCode(sampledAtElapsedRealtimeMillis) + hash) * 31;
        hash = (Double.hashCode(queuedUntilSeconds) + hash) * 31;
        return Long.hashCode(acceptedWriteFrames) + hash;
    }

    @Override
    public final String toString() {
        return "PreviewPlaybackSample(positionSeconds=" + positionSeconds + ", sampledAtElapsedRealtimeMillis="
                + sampledAtElapsedRealtimeMillis + ", queuedUntilSeconds=" + queuedUntilSeconds
                + ", acceptedWriteFrames=" + acceptedWriteFrames + ")";
    }
}
