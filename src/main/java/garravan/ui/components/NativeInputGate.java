/*
 * Single query telling callers whether a view currently accepts native input.
 */
package garravan.ui.components;

public interface NativeInputGate {
    boolean getAcceptsNativeInput();
}
