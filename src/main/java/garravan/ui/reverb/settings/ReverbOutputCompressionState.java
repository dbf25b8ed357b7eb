/*
 * Holds one snapshot of the output compression settings: whether compression is on, its level, and
 * whether the controls accept input. Equality and hashing use all three fields, so two snapshots
 * with the same values are interchangeable.
 */
package garravan.ui.reverb.settings;

public final class ReverbOutputCompressionState {
    public final boolean enabled;
    public final int level;
    public final boolean interactionEnabled;

    /**
     * The argument order is level, enabled, interactionEnabled, which differs from the field
     * order, so callers must pass the level first.
     */
    public ReverbOutputCompressionState(final int level, final boolean enabled, final boolean interactionEnabled) {
        this.enabled = enabled;
        this.level = level;
        this.interactionEnabled = interactionEnabled;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReverbOutputCompressionState)) {
            return false;
        }
        final ReverbOutputCompressionState reverbOutputCompressionState = (ReverbOutputCompressionState) o;
        if (this.enabled != reverbOutputCompressionState.enabled) {
            return false;
        }
        if (this.level != reverbOutputCompressionState.level) {
            return false;
        }
        return this.interactionEnabled == reverbOutputCompressionState.interactionEnabled;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier chain; for example, enabled true (1231), level 3 and
        // interactionEnabled false (1237) give (1231 * 31 + 3) * 31 + 1237 = 1184321.
        return Boolean.hashCode(this.interactionEnabled) + ((Boolean.hashCode(this.enabled) * 31 + this.level) * 31);
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder("ReverbOutputCompressionState(enabled=");
        sb.append(this.enabled);
        sb.append(", level=");
        sb.append(this.level);
        sb.append(", interactionEnabled=");
        sb.append(this.interactionEnabled);
        sb.append(")");
        return sb.toString();
    }
}
