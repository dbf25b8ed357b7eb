package app.garravan.reverb;

/**
 * Undoes one listener registration on a NativeAndroidInteropRequests when closed.
 */
final class NativeAndroidInteropRegistration implements AutoCloseable {

    private final NativeAndroidInteropRequests requests;

    /**
     * Kept to compare by identity against the listener currently registered.
     */
    private final NativeAndroidInteropListener listener;

    NativeAndroidInteropRegistration(NativeAndroidInteropRequests requests,
            NativeAndroidInteropListener listener) {
        this.requests = requests;
        this.listener = listener;
    }

    @Override
    public void close() {
        // Only the still-current registration may clear it. A listener registered later must not be
        // cleared by an older registration.
        if (requests.listener == listener) requests.listener = null;
    }
}
