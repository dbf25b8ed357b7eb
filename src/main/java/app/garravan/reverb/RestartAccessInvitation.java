/*
 * Holds one shared RecordingReadCleanup built once at class initialization; cannot be
 * instantiated. Its flag is set once the restart access invitation is answered, and the answer is
 * kept under the RESTART_ACCESS_INVITATION_HANDLED preference, so the invitation shows once.
 */
package app.garravan.reverb;

import android.content.Context;

public final class RestartAccessInvitation {
    public static final RecordingReadCleanup state = new RecordingReadCleanup((byte) 12);

    private RestartAccessInvitation() {}

    /** Stores that the invitation was answered, accepted or not; false when the write failed. */
    public static boolean setAccepted(Context context, boolean accepted) {
        return RecorderPreferences.getRecorderPreferences(context).edit()
                .putBoolean("RESTART_ACCESS_INVITATION_HANDLED", true).commit();
    }

    /** True when an earlier answer to the invitation is stored. */
    public static boolean readDismissal(Context context) {
        return RecorderPreferences.getRecorderPreferences(context)
                .getBoolean("RESTART_ACCESS_INVITATION_HANDLED", false);
    }
}
