/*
 * Three body states for the library: loading, failed or empty.
 */
package app.garravan.reverb.nativeui;

public enum LibraryBodyMode {
    LOADING,
    FAILED,
    EMPTY;

    LibraryBodyMode() {
    }
}
