package garravan.ui.scroll;

public enum NativeVerticalAccessibilityDirection {
    FORWARD,
    BACKWARD;

    private NativeVerticalAccessibilityDirection() {

    }
}
