/*
 * Validated sizing for capture PCM buffers: bytes per frame, the largest read, the ring size, and
 * a packet count. The constructor throws IllegalArgumentException unless all of these fit the
 * limits it checks, so every instance holds consistent sizes.
 */
package app.garravan.reverb;

public final class CapturePcmBudget {
    public final int frameBytes;
    public final int maxReadBytes;
    public final int ringBytes;
    public final int packetCount;

    public CapturePcmBudget(final int frameBytes, final int maxReadBytes, final int ringBytes, final int packetCount) {
        this.frameBytes = frameBytes;
        this.maxReadBytes = maxReadBytes;
        this.ringBytes = ringBytes;
        this.packetCount = packetCount;
        // Computed in long, so ring plus two reads cannot overflow even at the largest accepted
        // sizes.
        final long steadyStateBytes = ringBytes + 2 * (long) maxReadBytes;
        // Limits: frameBytes 1 to 8; maxReadBytes 1 to 786432 and a multiple of frameBytes;
        // ringBytes positive, at least two reads, and frame-aligned; packetCount 2 to 514; and
        // ring plus two reads at most 1152000 * 4 = 4608000 bytes. Because || short-circuits, the
        // int product 2 * maxReadBytes is only evaluated after maxReadBytes is known to be at most
        // 786432. Example: frame 4, read 4096 and ring 16384 give 24576 bytes and pass. Read 4098
        // fails because it is not a multiple of 4.
        if (!(1 <= frameBytes && frameBytes < 9 && 1 <= maxReadBytes && maxReadBytes < 786_433 && maxReadBytes % frameBytes == 0)
            || !(ringBytes > 0 && ringBytes >= 2 * maxReadBytes && ringBytes % frameBytes == 0)
            || !(2 <= packetCount && packetCount < 515 && steadyStateBytes <= 1_152_000L * (long) Float.BYTES)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
    }

    @java.lang.Override public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof app.garravan.reverb.CapturePcmBudget)) {
            return false;
        }
        final app.garravan.reverb.CapturePcmBudget budget = (app.garravan.reverb.CapturePcmBudget) other;
        return frameBytes == budget.frameBytes && maxReadBytes == budget.maxReadBytes && ringBytes == budget.ringBytes && packetCount == budget.packetCount;
    }

    @java.lang.Override public final int hashCode() {
        // Field order matches equals, and equal budgets always hash alike.
        int result = Integer.hashCode(frameBytes);
        result = 31 * result + Integer.hashCode(maxReadBytes);
        result = 31 * result + Integer.hashCode(ringBytes);
        result = 31 * result + Integer.hashCode(packetCount);
        return result;
    }

    @java.lang.Override public final String toString() {
        return "CapturePcmBudget(frameBytes=" + Integer.toString(frameBytes) +
            ", maxReadBytes=" + Integer.toString(maxReadBytes) +
            ", ringBytes=" + Integer.toString(ringBytes) +
            ", packetCount=" + Integer.toString(packetCount) + ")";
    }

}
