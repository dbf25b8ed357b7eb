/*
 * Immutable value holding whether the settings screen is active, a buffer slot and its insets,
 * with value equality so two inputs built from the same parts compare equal and hash alike.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.ReverbService;

public final class NativeSettingsScreenInput {
    public final boolean active;
    public final ReverbService.BufferSlot focusRetention;
    public final NativeSettingsInsets insets;

    public NativeSettingsScreenInput(boolean active, ReverbService.BufferSlot focusRetention, NativeSettingsInsets insets) {
        this.active = active;
        this.focusRetention = focusRetention;
        this.insets = insets;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NativeSettingsScreenInput)) return false;
        NativeSettingsScreenInput that = (NativeSettingsScreenInput) other;
        // focusRetention is compared by reference and insets by equals; insets must be non-null
        // here and in hashCode, while a null focusRetention hashes as 0.
        return this.active == that.active
                && this.focusRetention == that.focusRetention
                && this.insets.equals(that.insets);
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(this.active);
        hash = hash * 31 + (this.focusRetention == null ? 0 : this.focusRetention.hashCode());
        return hash * 31 + this.insets.hashCode();
    }

    @Override
    public final String toString() {
        return "NativeSettingsScreenInput(active=" + this.active
                + ", focusRetention=" + this.focusRetention
                + ", insets=" + this.insets + ")";
    }
}
