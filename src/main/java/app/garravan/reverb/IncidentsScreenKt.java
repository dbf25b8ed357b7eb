/*
 * Turns incident data into display strings: memory amounts given in KiB, and process exit reason
 * codes as defined by ApplicationExitInfo.
 */
package app.garravan.reverb;

import android.app.ApplicationExitInfo;

import java.util.Locale;

import kotlin.math.MathKt;

/** Formats a KiB amount as KiB below 1024, otherwise as MiB (whole numbers from 100 MiB up). */
public final class IncidentsScreenKt {
    public static String formatIncidentMemory(long kib) {
        // A negative amount yields an empty string instead of a label.
        if (kib < 0) return "";
        if (kib < 1024) return kib + " KiB";
        // Example: 1536 KiB gives 1.5 and reads "1.5 MiB", while 153600 KiB gives 150.0, which is
        // at least 100 and reads "150 MiB" with no decimal.
        final double mib = (double) kib / 1024.0;
        return mib >= 100.0 ? MathKt.roundToLong(mib) + " MiB" :
                String.format(Locale.getDefault(), "%.1f MiB", mib);
    }

    /** The English label of an ApplicationExitInfo reason code; unknown codes read "Process exit N". */
    public static String recordingExitReasonLabel(int reason) {
        switch (reason) {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Native crash";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "Dependency died";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "Resource limit";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "Process exited";
            case ApplicationExitInfo.REASON_FREEZER: return "Freezer";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "Initialization failure";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "Low memory";
            case ApplicationExitInfo.REASON_UNKNOWN: return "Unknown process exit";
            case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "Package state change";
            case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "Package updated";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "Permission change";
            case ApplicationExitInfo.REASON_SIGNALED: return "Signaled";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "User requested stop";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "User stopped";
            case ApplicationExitInfo.REASON_CRASH: return "Crash";
            // Codes 17 and 18 have no named constant here, so they are matched by their numbers.
            case 17: return "Memory limiter";
            case 18: return "Anomaly";
            case ApplicationExitInfo.REASON_OTHER: return "System stop";
            default: return "Process exit " + reason;
        }
    }
}
