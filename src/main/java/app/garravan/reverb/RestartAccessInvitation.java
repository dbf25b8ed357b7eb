/*
 * Holds one shared RecordingReadCleanup built once at class initialization; cannot be
 * instantiated.
 */
package app.garravan.reverb;

public final class RestartAccessInvitation {
    public static final RecordingReadCleanup state = new RecordingReadCleanup((byte) 12);

    private RestartAccessInvitation() {}
}
