/*
 * Three-valued enum with no fields; callers branch on the constant alone.
 */
package app.garravan.reverb;

public enum FileDeletionClaimResult {
    DELETED,
    MISMATCH_PRESERVED,
    RETRY
}
