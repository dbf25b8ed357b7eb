/*
 * Enumerates deletion consent phases; ordinal follows the declaration order shown.
 */
package app.garravan.reverb;

public enum RecordingDeletionConsentState$Phase {
    PREPARING,
    CREATING,
    READY,
    AWAITING_RESULT,
    RETRYING,
}
