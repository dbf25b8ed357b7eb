/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.garravan.reverb.nativeui;

public abstract class AboutSurfaceContentClip$$ExternalSyntheticApiModelOutline0 {

}
