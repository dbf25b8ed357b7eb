/*
 * Tags where a vertical scroll delta comes from: direct user input or a side effect.
 */
package garravan.ui.scroll;

public enum NativeVerticalScrollSource {
    USER_INPUT,
    SIDE_EFFECT;

    NativeVerticalScrollSource() {
    }
}
