/*
 * Immutable snapshot of the notification save setting, compared by value over all five fields. It
 * holds an enabled flag, a seconds value with its maximum, an interaction-ready flag and an edit
 * revision.
 */
package garravan.ui.reverb.settings;

public final class ReverbNotificationSaveState {

    public final boolean enabled;

    public final int seconds;

    public final int maximumSeconds;

    public final boolean interactionReady;

    public final long editRevision;

    /**
     * Nothing checks the values: seconds may be negative or above maximumSeconds, and callers must
     * clamp if they need a range.
     */
    public ReverbNotificationSaveState(
        final boolean enabled,
        final int seconds,
        final int maximumSeconds,
        final boolean interactionReady,
        final long editRevision
    ) {
        this.enabled = enabled;
        this.seconds = seconds;
        this.maximumSeconds = maximumSeconds;
        this.interactionReady = interactionReady;
        this.editRevision = editRevision;
    }

    @Override
    public boolean equals(
        final Object o
    ) {
        if (this == o) return true;
        if (!(o instanceof ReverbNotificationSaveState)) return false;
        final ReverbNotificationSaveState state = (ReverbNotificationSaveState) o;
        if (this.enabled != state.enabled) return false;
        if (this.seconds != state.seconds) return false;
        if (this.maximumSeconds != state.maximumSeconds) return false;
        if (this.interactionReady != state.interactionReady) return false;
        // editRevision takes part in equality, so two snapshots with equal settings but different
        // revisions are unequal.
        return this.editRevision == state.editRevision;
    }

    @Override
    public int hashCode() {
        int result = Boolean.hashCode(this.enabled);
        result = 31 * result + Integer.hashCode(this.seconds);
        result = 31 * result + Integer.hashCode(this.maximumSeconds);
        result = 31 * result + Boolean.hashCode(this.interactionReady);
        // Long.hashCode folds the high and low 32 bits together with XOR, so a small revision such
        // as 5 contributes 5.
        return 31 * result + Long.hashCode(this.editRevision);
    }

    @Override
    public String toString() {
        // 128 is an initial capacity; the builder grows past it as needed.
        final StringBuilder sb = new StringBuilder(128);
        sb.append("ReverbNotificationSaveState");
        sb.append('(');
        sb.append("enabled");
        sb.append('=').append(this.enabled).append(", ");
        sb.append("seconds");
        sb.append('=').append(this.seconds).append(", ");
        sb.append("maximumSeconds");
        sb.append('=').append(this.maximumSeconds).append(", ");
        sb.append("interactionReady");
        sb.append('=').append(this.interactionReady).append(", ");
        sb.append("editRevision");
        sb.append('=').append(this.editRevision);
        sb.append(')');
        return sb.toString();
    }
}
