/*
 * The two ways a rename consent request can end without a grant: DENIED or HOST_RETIRED.
 */
package app.garravan.reverb;

public enum RecordingRenameConsentRejection {
    DENIED,
    HOST_RETIRED;

}
