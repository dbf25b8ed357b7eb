package app.garravan.reverb;

/** Mutable state of the settings Back confirmation. */
public final class SettingsBackConfirmation {
    /**
     * revision orders confirmations; armedAt is null while no confirmation is pending.
     */
    public long revision;
    public Long armedAt;
}
