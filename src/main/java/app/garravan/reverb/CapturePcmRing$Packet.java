/*
 * A finished read queued in the ring: its lease gives the position and order, byteCount the bytes
 * kept, plus timestamps passed in to complete.
 */
package app.garravan.reverb;

public final class CapturePcmRing$Packet {
    public final CapturePcmRing$Lease lease;
    public final int byteCount;
    public final long endedAtNanos;
    public final Long captureStartedAtNanos;
    public final long endedAtMillis;

    public CapturePcmRing$Packet(CapturePcmRing$Lease lease, int byteCount, long endedAtNanos,
            Long captureStartedAtNanos, long endedAtMillis) {
        this.lease = lease;
        this.byteCount = byteCount;
        this.endedAtNanos = endedAtNanos;
        this.captureStartedAtNanos = captureStartedAtNanos;
        this.endedAtMillis = endedAtMillis;
    }
}
