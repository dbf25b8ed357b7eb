/*
 * Value type that pairs an ActiveRecordingSessionMarker with two millisecond timestamps. Its
 * equals, hashCode and toString all use the same three final fields, so equal instances always
 * hash alike.
 */
package app.garravan.reverb;

public final class PendingRecordingSession {

    public final ActiveRecordingSessionMarker marker;
    public final long resumedAtMillis;
    public final long endedByMillis;

    public PendingRecordingSession(ActiveRecordingSessionMarker marker, long resumedAtMillis, long endedByMillis) {
        this.marker = marker;
        this.resumedAtMillis = resumedAtMillis;
        this.endedByMillis = endedByMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof PendingRecordingSession)) {
                return false;
            }
            PendingRecordingSession pendingRecordingSession = (PendingRecordingSession) other;
            // marker is dereferenced without a check, so a null marker on this side throws a
            // NullPointerException.
            if (!marker.equals(pendingRecordingSession.marker)) {
                return false;
            }
            if (resumedAtMillis != pendingRecordingSession.resumedAtMillis) {
                return false;
            }
            return endedByMillis == pendingRecordingSession.endedByMillis;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int result = marker.hashCode() * 31;
        long resumed = resumedAtMillis;
        // (int)(v ^ (v >>> 32)) folds the long into 32 bits, the same way Long.hashCode does. For
        // example, 1L << 32 folds to 1.
        int combined = (result + ((int) (resumed ^ (resumed >>> 32)))) * 31;
        long ended = endedByMillis;
        return combined + ((int) (ended ^ (ended >>> 32)));
    }

    @Override
    public final String toString() {
        return "PendingRecordingSession(marker=" + this.marker + ", resumedAtMillis=" + this.resumedAtMillis + ", endedByMillis=" + this.endedByMillis + ")";
    }
}
