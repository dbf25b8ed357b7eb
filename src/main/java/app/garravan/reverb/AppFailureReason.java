/*
 * Categories of app failure, from missing permission to unknown.
 */
package app.garravan.reverb;

public enum AppFailureReason {
    PERMISSION,
    MISSING,
    SPACE,
    READ_ONLY,
    BUSY,
    CANCELLED,
    UNKNOWN
}
