/*
 * IOException that keeps the failed AudioRecord read status and the millisecond time it was
 * observed, and also puts the status in its message.
 */
package app.garravan.reverb;

import java.io.IOException;

public final class NativeReadFailure extends IOException {
    public final long observedAtMillis;
    public final int status;

    public NativeReadFailure(int status, long observedAtMillis) {
        super("AudioRecord read failed: " + status);
        this.status = status;
        this.observedAtMillis = observedAtMillis;
    }
}
