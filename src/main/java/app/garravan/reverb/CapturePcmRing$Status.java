/*
 * Immutable snapshot built by CapturePcmRing.status, with value equality across all fields.
 */
package app.garravan.reverb;

public final class CapturePcmRing$Status {
    public final CapturePcmRing$Terminal terminal;
    /**
     * Includes bytes copied out to the writer but not yet released.
     */
    public final int occupiedBytes;
    public final int highWaterBytes;
    /**
     * Queued packets plus the open read and the writer's packet.
     */
    public final int occupiedPackets;
    public final int highWaterPackets;
    /**
     * True while a lease is open; fence is true while any fence is outstanding.
     */
    public final boolean reading;
    public final boolean fence;

    public CapturePcmRing$Status(CapturePcmRing$Terminal terminal, int occupiedBytes, int highWaterBytes,
            int occupiedPackets, int highWaterPackets, boolean reading, boolean fence) {
        this.terminal = terminal;
        this.occupiedBytes = occupiedBytes;
        this.highWaterBytes = highWaterBytes;
        this.occupiedPackets = occupiedPackets;
        this.highWaterPackets = highWaterPackets;
        this.reading = reading;
        this.fence = fence;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CapturePcmRing$Status)) {
            return false;
        }
        CapturePcmRing$Status status = (CapturePcmRing$Status) o;
        return terminal == status.terminal
                && occupiedBytes == status.occupiedBytes
                && highWaterBytes == status.highWaterBytes
                && occupiedPackets == status.occupiedPackets
                && highWaterPackets == status.highWaterPackets
                && reading == status.reading
                && fence == status.fence;
    }

    @Override
    public final int hashCode() {
        int result = terminal == null ? 0 : terminal.hashCode();
        result = result * 31 + Integer.hashCode(occupiedBytes);
        result = result * 31 + Integer.hashCode(highWaterBytes);
        result = result * 31 + Integer.hashCode(occupiedPackets);
        result = result * 31 + Integer.hashCode(highWaterPackets);
        result = result * 31 + Boolean.hashCode(reading);
        result = result * 31 + Boolean.hashCode(fence);
        return result;
    }

    @Override
    public final String toString() {
        return "Status(terminal=" + terminal + ", occupiedBytes=" + occupiedBytes + ", highWaterBytes="
                + highWaterBytes + ", occupiedPackets=" + occupiedPackets + ", highWaterPackets=" + highWaterPackets
                + ", reading=" + reading + ", fence=" + fence + ")";
    }
}
