/*
 * Marker type for cleanup claim states; NONE, WAIT and REPLAY implement it.
 */
package app.garravan.reverb;

public interface OutputCleanupClaimState {}
