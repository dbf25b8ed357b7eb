/*
 * Value pair of two flags, one-shot and looping, compared and hashed on both. The order of the
 * flags matters in both.
 */
package app.garravan.reverb;

public final class ConfiguredBufferAvailability {
    public final boolean oneShotEnabled;
    public final boolean loopingEnabled;

    public ConfiguredBufferAvailability(boolean oneShotEnabled, boolean loopingEnabled) {
        this.oneShotEnabled = oneShotEnabled;
        this.loopingEnabled = loopingEnabled;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ConfiguredBufferAvailability)) {
            return false;
        }
        ConfiguredBufferAvailability availability = (ConfiguredBufferAvailability) o;
        return oneShotEnabled == availability.oneShotEnabled && loopingEnabled == availability.loopingEnabled;
    }

    @Override
    public final int hashCode() {
        // The hash is 31 times the first flag's hash plus the second's, so swapping two unequal
        // flags gives a different result.
        return Boolean.hashCode(oneShotEnabled) * 31 + Boolean.hashCode(loopingEnabled);
    }

    @Override
    public final String toString() {
        return "ConfiguredBufferAvailability(oneShotEnabled=" + oneShotEnabled + ", loopingEnabled=" + loopingEnabled
                + ")";
    }
}
