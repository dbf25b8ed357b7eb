/*
 * Declares a static method whose body does nothing.
 */
package app.garravan.reverb.nativeui;

public abstract class Api31Impl$$ExternalSyntheticApiModelOutline1 {

    public static void noOp() {
    }
}
