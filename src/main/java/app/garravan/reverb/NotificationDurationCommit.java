/*
 * Immutable result of a duration commit, pairing the accepted seconds with the owner they belong
 * to. Equality and hashing cover both fields, and toString prints them.
 */
package app.garravan.reverb;

public final class NotificationDurationCommit {
    public final int seconds;
    public final long owner;

    public NotificationDurationCommit(int seconds, long owner) {
        this.seconds = seconds;
        this.owner = owner;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof NotificationDurationCommit)) return false;
        NotificationDurationCommit that = (NotificationDurationCommit) other;
        if (seconds != that.seconds) return false;
        return owner == that.owner;
    }

    @Override
    public int hashCode() {
        int result = Integer.hashCode(seconds);
        result = 31 * result + Long.hashCode(owner);
        return result;
    }

    @Override
    public String toString() {
        return "NotificationDurationCommit(seconds=" + seconds + ", owner=" + owner + ")";
    }
}
