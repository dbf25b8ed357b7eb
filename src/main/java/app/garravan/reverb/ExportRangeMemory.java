/*
 * Immutable pair of a buffer slot and a duration in seconds, compared by value.
 */
package app.garravan.reverb;

public final class ExportRangeMemory {
    public final double availableSeconds;
    public final ReverbService.BufferSlot bufferSlot;

    public ExportRangeMemory(ReverbService.BufferSlot bufferSlot, double availableSeconds) {
        this.bufferSlot = bufferSlot;
        this.availableSeconds = availableSeconds;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExportRangeMemory)) {
            return false;
        }
        ExportRangeMemory other = (ExportRangeMemory) obj;
        if (this.bufferSlot != other.bufferSlot) {
            return false;
        }
        // Double.compare treats NaN as equal to itself and 0.0 as unequal to -0.0, which stays
        // consistent with Double.hashCode below.
        return Double.compare(this.availableSeconds, other.availableSeconds) == 0;
    }

    public final int hashCode() {
        // bufferSlot must be non-null, since it is dereferenced here.
        return (this.bufferSlot.hashCode() * 31) + Double.hashCode(this.availableSeconds);
    }

    public final String toString() {
        return "ExportRangeMemory(bufferSlot=" + this.bufferSlot + ", availableSeconds=" + this.availableSeconds + ")";
    }
}
