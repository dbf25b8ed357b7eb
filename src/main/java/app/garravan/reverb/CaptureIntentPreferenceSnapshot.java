/*
 * Immutable pair of durable preference snapshots, one for enabled and one for bufferSlot, compared
 * field by field. equals and hashCode both use the two fields' own implementations, so two
 * snapshots are equal exactly when both parts are equal.
 */
package app.garravan.reverb;

public final class CaptureIntentPreferenceSnapshot {
    public final app.garravan.reverb.DurablePreferenceValueSnapshot enabled;
    public final app.garravan.reverb.DurablePreferenceValueSnapshot bufferSlot;

    public CaptureIntentPreferenceSnapshot(final app.garravan.reverb.DurablePreferenceValueSnapshot enabled, final app.garravan.reverb.DurablePreferenceValueSnapshot bufferSlot) {
        this.enabled = enabled;
        this.bufferSlot = bufferSlot;
    }

    @java.lang.Override public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof app.garravan.reverb.CaptureIntentPreferenceSnapshot)) {
            return false;
        }
        final app.garravan.reverb.CaptureIntentPreferenceSnapshot snapshot = (app.garravan.reverb.CaptureIntentPreferenceSnapshot) other;
        return enabled.equals(snapshot.enabled) && bufferSlot.equals(snapshot.bufferSlot);
    }

    @java.lang.Override public final int hashCode() {
        // Example: part hashes 2 and 5 give 2 * 31 + 5 = 67.
        return enabled.hashCode() * 31 + bufferSlot.hashCode();
    }

    @java.lang.Override public final String toString() {
        return "CaptureIntentPreferenceSnapshot(enabled=" + enabled + ", bufferSlot=" + bufferSlot + ")";
    }

}
