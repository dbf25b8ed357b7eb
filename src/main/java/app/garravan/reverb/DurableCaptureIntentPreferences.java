/*
 * Immutable pair of an enabled flag and an optional buffer slot, compared by value.
 */
package app.garravan.reverb;

public final class DurableCaptureIntentPreferences {
    public final ReverbService.BufferSlot bufferSlot;
    public final boolean enabled;

    public DurableCaptureIntentPreferences(boolean enabled, ReverbService.BufferSlot bufferSlot) {
        this.enabled = enabled;
        this.bufferSlot = bufferSlot;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DurableCaptureIntentPreferences)) {
            return false;
        }
        DurableCaptureIntentPreferences other = (DurableCaptureIntentPreferences) obj;
        if (this.enabled != other.enabled) {
            return false;
        }
        // The slot is compared by reference, and two null slots count as equal.
        return this.bufferSlot == other.bufferSlot;
    }

    public final int hashCode() {
        int result = Boolean.hashCode(this.enabled) * 31;
        ReverbService.BufferSlot bufferSlot = this.bufferSlot;
        // A null slot contributes 0, so null is allowed here and in equals; enabled false with no
        // slot hashes to 1237 * 31 = 38347.
        return result + (bufferSlot == null ? 0 : bufferSlot.hashCode());
    }

    public final String toString() {
        return "DurableCaptureIntentPreferences(enabled=" + this.enabled + ", bufferSlot=" + this.bufferSlot + ")";
    }
}
