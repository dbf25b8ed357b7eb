package garravan.ui.scroll;

/**
 * Tells whether an overscroll comes from user input or from a side effect.
 */
public enum NativeOverscrollSource {
    USER_INPUT,
    SIDE_EFFECT;

    private NativeOverscrollSource() {
    }
}
