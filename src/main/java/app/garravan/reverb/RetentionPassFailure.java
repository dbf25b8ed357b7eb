/*
 * Names the four results of reporting a retention pass failure.
 */
package app.garravan.reverb;

public enum RetentionPassFailure {
    BLOCKED,
    ALREADY_BLOCKED,
    SUPERSEDED,
    IGNORED
}
