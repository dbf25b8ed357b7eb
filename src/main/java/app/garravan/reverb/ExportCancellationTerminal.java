/*
 * Two-valued enum with no fields; callers branch on the constant alone.
 */
package app.garravan.reverb;

public enum ExportCancellationTerminal {
    CANCELLED,
    FAILED
}
