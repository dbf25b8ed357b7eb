/*
 * Declares an empty abstract class with no members.
 */
package app.garravan.reverb;

public abstract /* synthetic */ class NativeMotionPointerSource$$ExternalSyntheticApiModelOutline0 {
  
}
