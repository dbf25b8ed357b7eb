/*
 * Lets an input host expose its mutable interop request owner.
 */
package garravan.ui.input

interface NativeAndroidInteropHost {
    /**
     * Input's mutable per-host request owner.
     */
    val nativeInteropRequests: NativeAndroidInteropRequests
}
