/*
 * Names the eight navigation keys, from UP to PAGE_DOWN, as constants for the compression slider.
 */
package app.garravan.reverb.nativeui;

public enum CompressionSliderKey {
    UP,
    DOWN,
    LEFT,
    RIGHT,
    HOME,
    END,
    PAGE_UP,
    PAGE_DOWN,
}
