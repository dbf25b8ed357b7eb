/*
 * Presence of a recording tile; observations start at UNKNOWN.
 */
package app.garravan.reverb;

public enum RecordingTilePresence {
    UNKNOWN,
    PRESENT,
    REMOVED
}
