/*
 * Holds a launch action together with its unregister action and makes release idempotent, so close
 * runs unregister at most once.
 */
package app.garravan.reverb;

public final class NativeDirectoryPickerRegistration implements AutoCloseable {
    public final kotlin.jvm.functions.Function1<android.net.Uri, kotlin.Unit> launch;
    public final kotlin.jvm.functions.Function0<kotlin.Unit> unregister;
    public boolean closed;

    public NativeDirectoryPickerRegistration(kotlin.jvm.functions.Function1<android.net.Uri, kotlin.Unit> launch, kotlin.jvm.functions.Function0<kotlin.Unit> unregister) {
        this.launch = launch;
        this.unregister = unregister;
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        if (this.closed) {
            return;
        }
        // The flag is set before invoking, so a reentrant close from inside unregister returns
        // early.
        this.closed = true;
        this.unregister.invoke();
    }
}
