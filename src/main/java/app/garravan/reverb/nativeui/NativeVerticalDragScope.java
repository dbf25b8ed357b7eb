/*
 * Declares a single scroll step that takes a float delta and returns a float.
 */
package app.garravan.reverb.nativeui;

public interface NativeVerticalDragScope {
    float scrollBy(float delta);
}
