/*
 * Cancellable boot-capture confirmation. The callback sits in an AtomicReference: close clears it
 * and getActive reports whether it is still set, so one close from any thread retires the
 * confirmation. The other mutable fields track a policy query and start at null, false or
 * Long.MIN_VALUE until callers set them.
 */
package app.garravan.reverb;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.functions.Function0;

public final class BootCaptureConfirmation implements Closeable {
    public final AtomicReference callback;
    public final long afterNanos;
    public boolean policyQueryInFlight;
    public boolean policyRecheckRequested;
    public Integer remainingPolicyOpenings;
    public Long unsilencedBeforeReadAtNanos;
    public long policyInputEpoch = Long.MIN_VALUE;
    public long commandGeneration = Long.MIN_VALUE;
    public long continuityGeneration = Long.MIN_VALUE;

    public BootCaptureConfirmation(long afterNanos, Integer remainingPolicyOpenings, Function0 function0) {
        this.afterNanos = afterNanos;
        this.remainingPolicyOpenings = remainingPolicyOpenings;
        this.callback = new AtomicReference(function0);
    }

    public final boolean getActive() {
        return this.callback.get() != null;
    }

    @Override // java.io.Closeable
    public final void close() {
        this.callback.set(null);
    }
}
