/*
 * Reasons a boot resume can fail, from timeout to unwritable buffer.
 */
package app.garravan.reverb;

public enum BootResumeFailure {
    TIMEOUT,
    MICROPHONE_PERMISSION,
    OVERLAY_PERMISSION,
    UNEXPECTED,
    AUDIO_INPUT,
    NO_WRITABLE_BUFFER
}
