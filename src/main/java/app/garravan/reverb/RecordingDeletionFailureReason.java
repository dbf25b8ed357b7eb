/*
 * Enumerates reasons a recording deletion can fail; the names are the only data, and ordinal
 * follows declaration order.
 */
package app.garravan.reverb;

public enum RecordingDeletionFailureReason {
    BUSY,
    CATALOG_UNAVAILABLE,
    IDENTITY_CHANGED,
    IDENTITY_UNVERIFIED,
    VERIFICATION_FAILED,
    JOURNAL_FAILED,
    STORAGE_UNAVAILABLE,
    PERMISSION_REQUIRED,
    CONSENT_UNAVAILABLE,
    PROVIDER_REJECTED,
    METADATA_CLEANUP,
    UNEXPECTED,
}
