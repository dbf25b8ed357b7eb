/*
 * Value object collecting what incident replay looks at: capture sessions, exact incidents, one
 * app process identified by pid and start time, and pending app processes. The constructor keeps
 * the lists it is given without copying. Later changes to those lists therefore change this
 * object's equality, hash and toString.
 */
package app.garravan.reverb;

import java.util.ArrayList;

public final class RecordingIncidentReplayOwners {
    public final ArrayList captureSessions;
    public final ArrayList exactIncidents;
    /**
     * Equality needs both the pid and the start time to match, so two processes with the same pid
     * but different start times compare unequal.
     */
    public final int appProcessPid;
    public final long appProcessStartedAtMillis;
    public final ArrayList pendingAppProcesses;

    public RecordingIncidentReplayOwners(ArrayList captureSessions, ArrayList exactIncidents, int appProcessPid,
            long appProcessStartedAtMillis, ArrayList pendingAppProcesses) {
        this.captureSessions = captureSessions;
        this.exactIncidents = exactIncidents;
        this.appProcessPid = appProcessPid;
        this.appProcessStartedAtMillis = appProcessStartedAtMillis;
        this.pendingAppProcesses = pendingAppProcesses;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecordingIncidentReplayOwners)) {
            return false;
        }
        RecordingIncidentReplayOwners owners = (RecordingIncidentReplayOwners) other;
        return captureSessions.equals(owners.captureSessions) && exactIncidents.equals(owners.exactIncidents)
                && appProcessPid == owners.appProcessPid
                && appProcessStartedAtMillis == owners.appProcessStartedAtMillis
                && pendingAppProcesses.equals(owners.pendingAppProcesses);
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31. Example: three empty lists
        // (hash 1 each), pid 100 and start 0 give ((((1 * 31 + 1) * 31 + 100) * 31 + 0) * 31) + 1
        // = 1049413.
        int result = captureSessions.hashCode() * 31;
        result = (result + exactIncidents.hashCode()) * 31;
        result = (result + Integer.hashCode(appProcessPid)) * 31;
        result = (result + Long.hashCode(appProcessStartedAtMillis)) * 31;
        return result + pendingAppProcesses.hashCode();
    }

    @Override
    public final String toString() {
        return "RecordingIncidentReplayOwners(captureSessions=" + captureSessions + ", exactIncidents=" + exactIncidents
                + ", appProcessPid=" + appProcessPid + ", appProcessStartedAtMillis=" + appProcessStartedAtMillis
                + ", pendingAppProcesses=" + pendingAppProcesses + ")";
    }
}
