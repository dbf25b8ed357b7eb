/*
 * Immutable value pairing a process id with that process's start time in milliseconds. equals
 * requires both to match, so a reused pid with a different start time is a different marker.
 */
package app.garravan.reverb;

public final class AppProcessMarker {
    public final int pid;
    public final long processStartedAtMillis;

    public AppProcessMarker(int pid, long processStartedAtMillis) {
        this.pid = pid;
        this.processStartedAtMillis = processStartedAtMillis;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AppProcessMarker)) {
            return false;
        }
        AppProcessMarker appProcessMarker = (AppProcessMarker) obj;
        if (this.pid != appProcessMarker.pid) {
            return false;
        }
        return this.processStartedAtMillis == appProcessMarker.processStartedAtMillis;
    }

    public final int hashCode() {
        // Adds the start-time hash to 31 times the pid hash, using the same two fields as equals.
        return Long.hashCode(this.processStartedAtMillis) + (Integer.hashCode(this.pid) * 31);
    }

    public final String toString() {
        return "AppProcessMarker(pid=" + this.pid + ", processStartedAtMillis=" + this.processStartedAtMillis + ")";
    }
}
