package app.garravan.reverb;

/**
 * WAIT_UP holds after a drag until the pointer lifts.
 */
public enum NativeHomeHorizontalDrag$State {
    DOWN,
    SLOP,
    DRAG,
    WAIT_UP;
}
