/*
 * Immutable pairing of a display name with a StableOutputFingerprint, compared by value so that
 * two observations with the same name and fingerprint act as the same map key or set entry.
 */
package app.garravan.reverb;

public final class MediaStoreRenameObservation {
    public final String displayName;
    public final StableOutputFingerprint fingerprint;

    public MediaStoreRenameObservation(StableOutputFingerprint fingerprint, String displayName) {
        this.displayName = displayName;
        this.fingerprint = fingerprint;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaStoreRenameObservation)) {
            return false;
        }
        MediaStoreRenameObservation mediaStoreRenameObservation = (MediaStoreRenameObservation) obj;
        // Both fields must be non-null, since this method and hashCode call methods on them
        // directly.
        return this.displayName.equals(mediaStoreRenameObservation.displayName) && this.fingerprint.equals(mediaStoreRenameObservation.fingerprint);
    }

    public final int hashCode() {
        return this.fingerprint.hashCode() + (this.displayName.hashCode() * 31);
    }

    public final String toString() {
        return "MediaStoreRenameObservation(displayName=" + this.displayName + ", fingerprint=" + this.fingerprint + ')';
    }
}
