/*
 * Immutable pairing of a SilenceGateConfig with a flag saying whether it is valid; equality and
 * hashing cover both fields.
 */
package app.garravan.reverb;

public final class OnboardingSilenceConfiguration {
    public final SilenceGateConfig config;
    public final boolean valid;

    public OnboardingSilenceConfiguration(SilenceGateConfig config, boolean valid) {
        this.config = config;
        this.valid = valid;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof OnboardingSilenceConfiguration)) {
            return false;
        }
        OnboardingSilenceConfiguration configuration = (OnboardingSilenceConfiguration) o;
        // An equal config with a different valid flag is not equal, so a change in validity always
        // shows up as a new value.
        return config.equals(configuration.config) && valid == configuration.valid;
    }

    @Override
    public final int hashCode() {
        return config.hashCode() * 31 + Boolean.hashCode(valid);
    }

    @Override
    public final String toString() {
        return "OnboardingSilenceConfiguration(config=" + config + ", valid=" + valid + ")";
    }
}
