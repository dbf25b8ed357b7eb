/*
 * Actions a tile click can resolve to: START, SWITCH, STOP or NONE.
 */
package app.garravan.reverb;

public enum RecordingTileClickAction {
    START,
    SWITCH,
    STOP,
    NONE;

}
