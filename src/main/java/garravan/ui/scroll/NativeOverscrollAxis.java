package garravan.ui.scroll;

/**
 * Names the axis, horizontal or vertical, that an overscroll applies to.
 */
public enum NativeOverscrollAxis {
    HORIZONTAL,
    VERTICAL;

    private NativeOverscrollAxis() {

    }
}
