/*
 * Phases of the home vertical drag, from press to release.
 */
package app.garravan.reverb;

public enum NativeHomeVerticalDrag$State {
    DOWN,
    SLOP,
    DRAG,
    WAIT_UP
}
