/*
 * Four gesture phases for NativeLibraryEdgeDismiss; both its constructor and restart start at
 * DOWN.
 */
package app.garravan.reverb;

public enum NativeLibraryEdgeDismiss$State {
    DOWN,
    SLOP,
    DRAG,
    WAIT_UP
}
