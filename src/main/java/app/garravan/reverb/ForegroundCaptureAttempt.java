/*
 * Immutable record of one capture attempt, holding two generation counters and a foreground flag,
 * compared by value.
 */
package app.garravan.reverb;

public final class ForegroundCaptureAttempt {
    public final boolean foregroundAtAttempt;
    /**
     * No ordering or range is enforced here; any long is accepted.
     */
    public final long commandGeneration;
    public final long admissionGeneration;

    public ForegroundCaptureAttempt(long commandGeneration, long admissionGeneration, boolean foregroundAtAttempt) {
        this.commandGeneration = commandGeneration;
        this.admissionGeneration = admissionGeneration;
        this.foregroundAtAttempt = foregroundAtAttempt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ForegroundCaptureAttempt)) {
            return false;
        }
        ForegroundCaptureAttempt other = (ForegroundCaptureAttempt) obj;
        if (this.commandGeneration != other.commandGeneration) {
            return false;
        }
        if (this.admissionGeneration != other.admissionGeneration) {
            return false;
        }
        // All three fields must match, so two attempts with the same generations but different
        // flags are distinct.
        return this.foregroundAtAttempt == other.foregroundAtAttempt;
    }

    public final int hashCode() {
        // Folds command generation, admission generation and the flag with multiplier 31, in the
        // same order equals checks them.
        return (((Long.hashCode(this.commandGeneration) * 31) + Long.hashCode(this.admissionGeneration)) * 31) + Boolean.hashCode(this.foregroundAtAttempt);
    }

    public final String toString() {
        return "ForegroundCaptureAttempt(commandGeneration=" + this.commandGeneration + ", admissionGeneration=" + this.admissionGeneration + ", foregroundAtAttempt=" + this.foregroundAtAttempt + ")";
    }
}
