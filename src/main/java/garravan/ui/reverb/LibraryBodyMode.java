/*
 * Three constants naming the loading, failed and empty body states.
 */
package garravan.ui.reverb;

public enum LibraryBodyMode {
    LOADING,
    FAILED,
    EMPTY;
}
