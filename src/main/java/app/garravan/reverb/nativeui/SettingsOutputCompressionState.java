/*
 * Immutable value holding whether output compression is on, its level, and whether the user may
 * interact with it, with equality and hashing over all three fields.
 */
package app.garravan.reverb.nativeui;

public final class SettingsOutputCompressionState {
    public final boolean enabled;
    public final int level;
    public final boolean interactionEnabled;

    /**
     * The parameter order (level first) differs from the field order, so callers must pass the
     * level before the two flags.
     */
    public SettingsOutputCompressionState(int level, boolean enabled, boolean interactionEnabled) {
        this.enabled = enabled;
        this.level = level;
        this.interactionEnabled = interactionEnabled;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SettingsOutputCompressionState)) {
            return false;
        }
        SettingsOutputCompressionState state = (SettingsOutputCompressionState) other;
        if (enabled != state.enabled) {
            return false;
        }
        if (level != state.level) {
            return false;
        }
        return interactionEnabled == state.interactionEnabled;
    }

    @Override
    public int hashCode() {
        // Folds the fields as ((h(enabled) * 31) + level) * 31 + h(interactionEnabled); with
        // enabled true (1231), level 2 and interaction false (1237) this gives 38161, then 38163 *
        // 31 = 1183053, then 1184290.
        int result = Boolean.hashCode(enabled) * 31;
        result = (result + level) * 31;
        return result + Boolean.hashCode(interactionEnabled);
    }

    @Override
    public String toString() {
        return "SettingsOutputCompressionState(enabled=" + enabled + ", level=" + level + ", interactionEnabled=" + interactionEnabled + ")";
    }
}
