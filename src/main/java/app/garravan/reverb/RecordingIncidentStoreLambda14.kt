/*
 * Predicate that tells whether an active recording session marker is armed.
 */
package app.garravan.reverb

internal val sessionArmed = { marker: ActiveRecordingSessionMarker -> marker.armed }
