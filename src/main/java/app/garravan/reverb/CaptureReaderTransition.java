/*
 * Three reader transition outcomes: IGNORE, ADOPT and RESTART.
 */
package app.garravan.reverb;

public enum CaptureReaderTransition {
    IGNORE,
    ADOPT,
    RESTART
}
