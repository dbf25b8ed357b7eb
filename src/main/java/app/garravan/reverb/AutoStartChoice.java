/*
 * Immutable five-flag snapshot of an auto-start setting: whether it has loaded, is enabled, is
 * being saved, awaits a permission, or is unavailable. equals compares all five flags, and
 * hashCode and toString use them as well.
 */
package app.garravan.reverb;

import androidx.core.content.FileProvider$$ExternalSyntheticOutline0;

public final class AutoStartChoice {
    public final boolean enabled;
    public final boolean loaded;
    public final boolean permissionPending;
    public final boolean saving;
    public final boolean unavailable;

    /**
     * Arguments arrive as loaded, enabled, saving, permissionPending, unavailable, which differs
     * from the order of the field declarations.
     */
    public AutoStartChoice(boolean loaded, boolean enabled, boolean saving, boolean permissionPending, boolean unavailable) {
        this.loaded = loaded;
        this.enabled = enabled;
        this.saving = saving;
        this.permissionPending = permissionPending;
        this.unavailable = unavailable;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AutoStartChoice)) {
            return false;
        }
        AutoStartChoice autoStartChoice = (AutoStartChoice) obj;
        if (this.loaded != autoStartChoice.loaded || this.enabled != autoStartChoice.enabled || this.saving != autoStartChoice.saving || this.permissionPending != autoStartChoice.permissionPending || this.unavailable != autoStartChoice.unavailable) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return Boolean.hashCode(this.unavailable) + FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(FileProvider$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.loaded) * 31, 31, this.enabled), 31, this.saving), 31, this.permissionPending);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("AutoStartChoice(loaded=");
        sb.append(this.loaded);
        sb.append(", enabled=");
        sb.append(this.enabled);
        sb.append(", saving=");
        FileProvider$$ExternalSyntheticOutline0.m(sb, this.saving, ", permissionPending=", this.permissionPending, ", unavailable=");
        return FileProvider$$ExternalSyntheticOutline0.m(sb, this.unavailable, ")");
    }

    // Bits in defaultsMask mark arguments left at their defaults.
    public AutoStartChoice(int defaultsMask, boolean enabled) {
        // Bit 1 set makes loaded false, bit 2 set forces enabled false, and bit 16 set makes
        // unavailable false; saving and permissionPending are always false. Mask 0 with enabled
        // true gives (true, true, false, false, true), and mask 19 gives all false.
        this((defaultsMask & 1) == 0, (defaultsMask & 2) != 0 ? false : enabled, false, false, (defaultsMask & 16) == 0);
    }
}
