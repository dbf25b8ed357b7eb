/*
 * Immutable pairing of a parsed cleanup record with its raw string form. Equality and hashing use
 * both fields, so equal records from differently written raw strings are not equal.
 */
package app.garravan.reverb;

public final class PendingOutputCleanupEntry {
    public final String raw;
    public final PendingOutputCleanupRecord record;

    /**
     * Takes the record first and the raw string second.
     */
    public PendingOutputCleanupEntry(PendingOutputCleanupRecord record, String raw) {
        this.raw = raw;
        this.record = record;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PendingOutputCleanupEntry)) {
            return false;
        }
        PendingOutputCleanupEntry entry = (PendingOutputCleanupEntry) o;
        return raw.equals(entry.raw) && record.equals(entry.record);
    }

    @Override
    public final int hashCode() {
        return raw.hashCode() * 31 + record.hashCode();
    }

    @Override
    public final String toString() {
        return "PendingOutputCleanupEntry(raw=" + raw + ", record=" + record + ")";
    }
}
