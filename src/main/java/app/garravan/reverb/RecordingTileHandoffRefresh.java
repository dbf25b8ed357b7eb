/*
 * Names three refresh scopes for a recording tile handoff.
 */
package app.garravan.reverb;

public enum RecordingTileHandoffRefresh {
    SOURCE_RETRY,
    TARGET_ONLY,
    FULL_REFRESH
}
