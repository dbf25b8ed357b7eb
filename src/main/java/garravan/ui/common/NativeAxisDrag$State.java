/*
 * Four drag phases in declaration order: DOWN, SLOP, DRAG, WAIT_UP; no transitions are defined
 * here.
 */
package garravan.ui.common;

public enum NativeAxisDrag$State {
    DOWN,
    SLOP,
    DRAG,
    WAIT_UP
}
