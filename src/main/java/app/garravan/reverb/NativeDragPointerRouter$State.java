/*
 * Phases of the drag router: waiting for a press, measuring slop, deferred pickup, and dragging.
 */
package app.garravan.reverb;

public enum NativeDragPointerRouter$State {
    DOWN,
    SLOP,
    PICKUP,
    DRAGGING;
}
