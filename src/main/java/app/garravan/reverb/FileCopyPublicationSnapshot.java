/*
 * Immutable revision number paired with a list of records, compared by value.
 */
package app.garravan.reverb;

import java.util.List;

public final class FileCopyPublicationSnapshot {
    /**
     * The list of FileCopyPublication records stored as passed, with no copy made here, so later changes to that list show
     * through.
     */
    public final List<FileCopyPublication> records;
    public final long revision;

    public FileCopyPublicationSnapshot(long revision, List<FileCopyPublication> records) {
        this.revision = revision;
        this.records = records;
    }

    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof FileCopyPublicationSnapshot) {
                FileCopyPublicationSnapshot other = (FileCopyPublicationSnapshot) obj;
                // List equality is element-wise and order-sensitive, so the same records in a
                // different order make snapshots differ.
                if (this.revision != other.revision || !this.records.equals(other.records)) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    public final int hashCode() {
        return (Long.hashCode(this.revision) * 31) + this.records.hashCode();
    }

    public final String toString() {
        return "FileCopyPublicationSnapshot(revision=" + this.revision + ", records=" + this.records + ")";
    }
}
