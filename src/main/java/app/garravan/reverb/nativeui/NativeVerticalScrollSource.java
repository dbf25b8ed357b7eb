/*
 * Tags a scroll as USER_INPUT or SIDE_EFFECT.
 */
package app.garravan.reverb.nativeui;

public enum NativeVerticalScrollSource {
    USER_INPUT,
    SIDE_EFFECT;

    NativeVerticalScrollSource() {
    }
}
