/*
 * Three start dispositions: new, continue, or resolve an interrupted session.
 */
package app.garravan.reverb;

public enum CaptureSessionStartDisposition {
    NEW_SESSION,
    CONTINUE_SESSION,
    RESOLVE_INTERRUPTED_SESSION
}
