/*
 * Tracks whether the interop gate is dispatching, not dispatching, or unknown.
 */
package garravan.ui.input.phase;

public enum NativeAndroidInteropDispatch$State {
    UNKNOWN,
    DISPATCHING,
    NOT_DISPATCHING;
    
    NativeAndroidInteropDispatch$State() {
    }
}
