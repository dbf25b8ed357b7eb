package app.garravan.reverb;

// Forwards interop requests to the currently registered listener, if any.

public final class NativeAndroidInteropRequests {

    public NativeAndroidInteropListener listener;

    // Requests made while no listener is registered are dropped.
    public final void request(boolean searchVoice) {
        // The field is read once into a local so the null check and the call use the same
        // listener.
        NativeAndroidInteropListener current = listener;
        if (current != null) current.invoke(searchVoice);
    }
}
