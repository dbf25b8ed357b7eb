/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.garravan.reverb.nativeui;

public abstract class Api31Impl$$ExternalSyntheticApiModelOutline3 {

}
