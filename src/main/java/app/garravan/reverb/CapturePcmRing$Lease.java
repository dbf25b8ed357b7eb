/*
 * One granted reservation: start is its absolute ring position, requestedBytes the granted size,
 * which may be smaller than asked for, and sequence its order.
 */
package app.garravan.reverb;

public final class CapturePcmRing$Lease {
    public final CapturePcmRing owner;
    public final long start;
    public final long sequence;
    public final CaptureReadIdentity identity;
    public final int requestedBytes;

    public CapturePcmRing$Lease(CapturePcmRing owner, long start, long sequence, CaptureReadIdentity identity,
            int requestedBytes) {
        this.owner = owner;
        this.start = start;
        this.sequence = sequence;
        this.identity = identity;
        this.requestedBytes = requestedBytes;
    }
}
