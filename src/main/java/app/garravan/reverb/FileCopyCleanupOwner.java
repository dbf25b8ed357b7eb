/*
 * Two-valued enum with no fields; callers branch on the constant alone.
 */
package app.garravan.reverb;

public enum FileCopyCleanupOwner {
    LIVE_ACCEPTED_OPERATION,
    RECONCILIATION
}
