/*
 * Immutable value pairing the reminder and automatic notice flags, with field-wise equality,
 * hashing and a readable toString.
 */
package app.garravan.reverb;

public final class BootResumeNotices {
    public final boolean reminder;
    public final boolean automatic;

    public BootResumeNotices(final boolean reminder, final boolean automatic) {
        this.reminder = reminder;
        this.automatic = automatic;
    }

    @java.lang.Override public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof BootResumeNotices)) {
            return false;
        }
        final BootResumeNotices notices = (BootResumeNotices) other;
        return reminder == notices.reminder && automatic == notices.automatic;
    }

    @java.lang.Override public final int hashCode() {
        // Example: reminder true and automatic false gives 31 * 1231 + 1237 = 39398, because
        // Boolean.hashCode gives 1231 for true and 1237 for false.
        int result = Boolean.hashCode(reminder);
        result = 31 * result + Boolean.hashCode(automatic);
        return result;
    }

    @java.lang.Override public final String toString() {
        return "BootResumeNotices(reminder=" + Boolean.toString(reminder) +
            ", automatic=" + Boolean.toString(automatic) + ")";
    }

}
