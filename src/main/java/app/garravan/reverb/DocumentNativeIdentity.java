/*
 * Immutable snapshot of a document's native identity: an id string, size, device, inode and change
 * time split into seconds and nanoseconds. Value equality over all six fields lets a caller take
 * two snapshots and treat any difference as the file having changed, as
 * DocumentFdObservationLambda does around its metadata query.
 */
package app.garravan.reverb;

public final class DocumentNativeIdentity {
    public final long changedNanos;
    public final long changedSeconds;
    public final long device;
    public final String id;
    public final long inode;
    public final long sizeBytes;

    public DocumentNativeIdentity(String id, long sizeBytes, long device, long inode, long changedSeconds, long changedNanos) {
        this.id = id;
        this.sizeBytes = sizeBytes;
        this.device = device;
        this.inode = inode;
        this.changedSeconds = changedSeconds;
        this.changedNanos = changedNanos;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof DocumentNativeIdentity) {
                DocumentNativeIdentity other = (DocumentNativeIdentity) obj;
                // The id is dereferenced, so it must not be null; the five longs are compared
                // exactly.
                if (!this.id.equals(other.id) || this.sizeBytes != other.sizeBytes || this.device != other.device || this.inode != other.inode || this.changedSeconds != other.changedSeconds || this.changedNanos != other.changedNanos) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        // Folds the six fields left to right with multiplier 31, covering the same fields equals
        // checks.
        return (((((((((this.id.hashCode() * 31) + Long.hashCode(this.sizeBytes)) * 31) + Long.hashCode(this.device)) * 31) + Long.hashCode(this.inode)) * 31) + Long.hashCode(this.changedSeconds)) * 31) + Long.hashCode(this.changedNanos);
    }

    public final String toString() {
        return "DocumentNativeIdentity(id=" + this.id + ", sizeBytes=" + this.sizeBytes + ", device=" + this.device + ", inode=" + this.inode + ", changedSeconds=" + this.changedSeconds + ", changedNanos=" + this.changedNanos + ")";
    }
}
