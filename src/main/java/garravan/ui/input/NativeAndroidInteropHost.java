/*
 * Lets an input host expose its mutable interop request owner.
 */
package garravan.ui.input;

public interface NativeAndroidInteropHost {
    
    /**
     * Returns input's mutable per-host request owner.
     */
    NativeAndroidInteropRequests getNativeInteropRequests();
}
