/*
 * Immutable snapshot of a notification save setting. It holds whether the setting is on, its
 * seconds and maximum seconds, whether interaction is ready, and an edit revision. Two snapshots
 * are equal only when all five fields match, so a changed editRevision alone makes them differ.
 */
package app.garravan.reverb.nativeui;

public final class SettingsNotificationSaveState {
    public final boolean enabled;

    public final int seconds;

    public final int maximumSeconds;

    public final boolean interactionReady;

    public final long editRevision;

    public SettingsNotificationSaveState(
        boolean enabled,
        int seconds,
        int maximumSeconds,
        boolean interactionReady,
        long editRevision) {

        this.enabled = enabled;

        this.seconds = seconds;

        this.maximumSeconds = maximumSeconds;

        this.interactionReady = interactionReady;

        this.editRevision = editRevision;
    }

    @Override()
    public boolean equals(Object other) {
        if (this == other)
            return true;

        if (!(other instanceof SettingsNotificationSaveState))
            return false;

        SettingsNotificationSaveState settingsNotificationSaveState = (SettingsNotificationSaveState) other;

        if (enabled != settingsNotificationSaveState.enabled)
            return false;

        if (seconds != settingsNotificationSaveState.seconds)
            return false;

        if (maximumSeconds != settingsNotificationSaveState.maximumSeconds)
            return false;

        if (interactionReady != settingsNotificationSaveState.interactionReady)
            return false;

        if (editRevision != settingsNotificationSaveState.editRevision)
            return false;

        return true;
    }

    @Override()
    public int hashCode() {
        // Boolean.hashCode gives 1231 for true and 1237 for false; the interactionReady step below
        // writes out the same two values by hand.
        int result = Boolean.hashCode(enabled);

        result = result * 31 + Integer.hashCode(seconds);

        result = result * 31 + Integer.hashCode(maximumSeconds);

        boolean ready = interactionReady;

        result = result * 31 + (ready ? 1231 : 1237);

        // Long.hashCode combines the high and low 32 bits with XOR, so a revision beyond the int
        // range still changes the hash.
        result = result * 31 + Long.hashCode(editRevision);

        return result;
    }

    @Override()
    public String toString() {
        // Prints every field by name in declaration order.
        return "SettingsNotificationSaveState(enabled=" + enabled + ", " + "seconds=" + seconds + ", " + "maximumSeconds=" + maximumSeconds + ", " + "interactionReady=" + interactionReady + ", " + "editRevision=" + editRevision + ")";
    }
}
