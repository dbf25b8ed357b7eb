/*
 * Holds the latest registration and forwards enable requests to it; each interop node constructor
 * overwrites this registration.
 */
package garravan.ui.input;

public final class NativeAndroidInteropRequests {
    public app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog registration;
    
    /**
     * Forwards the request to the current registration, if there is one.
     */
    public final void request(boolean enable) {
        // One read keeps the null check and the call on the same registration.
        app.garravan.reverb.nativeui.ReverbPermissionDeniedDialog current = this.registration;
        if (current != null) {
            ((garravan.ui.common.MergedLambda0) current.context).invoke(enable);
        }
    }
}
