/*
 * A closed set of four actions: START, STOP, SWITCH and NONE.
 */
package app.garravan.reverb;

public enum CaptureBlobTapAction {
    START,
    STOP,
    SWITCH,
    NONE;

}
