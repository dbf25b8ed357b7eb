/*
 * Immutable snapshot of size (MB) and duration (seconds) estimates for one-shot and looping
 * retention. Equality and hashing cover all four numbers.
 */
package app.garravan.reverb;

public final class NativeSettingsRetentionEstimates {
    public final double loopingSizeMb;
    public final long loopingSeconds;
    public final double oneShotSizeMb;
    public final long oneShotSeconds;

    /**
     * The argument order is one-shot size, looping size, one-shot seconds, looping seconds. This
     * differs from the field order, so positional calls must follow the constructor and not the
     * field list.
     */
    public NativeSettingsRetentionEstimates(double oneShotSizeMb, double loopingSizeMb, long oneShotSeconds, long loopingSeconds) {
        this.oneShotSizeMb = oneShotSizeMb;
        this.loopingSizeMb = loopingSizeMb;
        this.oneShotSeconds = oneShotSeconds;
        this.loopingSeconds = loopingSeconds;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeSettingsRetentionEstimates)) {
            return false;
        }
        NativeSettingsRetentionEstimates estimates = (NativeSettingsRetentionEstimates) other;
        // Double.compare is used rather than ==, so NaN equals NaN and 0.0 differs from -0.0. This
        // matches Double.hashCode and keeps equal objects hashing alike.
        return Double.compare(this.oneShotSizeMb, estimates.oneShotSizeMb) == 0 && Double.compare(this.loopingSizeMb, estimates.loopingSizeMb) == 0 && this.oneShotSeconds == estimates.oneShotSeconds && this.loopingSeconds == estimates.loopingSeconds;
    }

    public int hashCode() {
        return (((((Double.hashCode(this.oneShotSizeMb) * 31) + Double.hashCode(this.loopingSizeMb)) * 31) + Long.hashCode(this.oneShotSeconds)) * 31) + Long.hashCode(this.loopingSeconds);
    }

    public String toString() {
        return "NativeSettingsRetentionEstimates(oneShotSizeMb=" + this.oneShotSizeMb + ", loopingSizeMb=" + this.loopingSizeMb + ", oneShotSeconds=" + this.oneShotSeconds + ", loopingSeconds=" + this.loopingSeconds + ")";
    }
}
