/*
 * Enumerates four deletion proof outcomes, from MATCH to UNAVAILABLE.
 */
package app.garravan.reverb;

public enum RecordingDeletionProof {
    MATCH,
    MISMATCH,
    IDENTITY_UNVERIFIED,
    UNAVAILABLE,
}
