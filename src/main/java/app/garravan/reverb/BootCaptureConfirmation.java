/*
 * Cancellable boot-capture confirmation. The callback sits in an AtomicReference: close clears it
 * and getActive reports whether it is still set, so one close from any thread retires the
 * confirmation. The other mutable fields track a policy query and start at null, false or
 * Long.MIN_VALUE until callers set them.
 */
package app.garravan.reverb;

import android.os.Handler;
import android.os.Looper;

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

    /**
     * Runs on the service's audio thread: installs this confirmation on the service while the
     * foreground admission generation is still the one the attempt was made for, else retires it.
     */
    public final void observe(ReverbService service, long generation) {
        if (!getActive()) return;
        if (service.getServiceDestroying() || service.getForegroundAdmissionGeneration().get() != generation) {
            close();
            return;
        }
        BootCaptureConfirmation previous = service.getBootCaptureConfirmation();
        if (previous != null && previous != this) previous.close();
        service.setBootCaptureConfirmation(this);
    }

    /**
     * Called for each captured packet: audio read at or after afterNanos confirms the capture once,
     * on the main thread. Returns true once this confirmation is retired.
     */
    public final boolean confirmCaptured(long capturedAtNanos) {
        if (!getActive()) return true;
        if (capturedAtNanos < afterNanos) return false;
        final Object confirmed = callback.getAndSet(null);
        if (confirmed != null) new Handler(Looper.getMainLooper()).post(() -> ((Function0) confirmed).invoke());
        return true;
    }
}
