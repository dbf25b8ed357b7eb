/*
 * Holds one outcome of opening a recording, either a result or a failure, and hands it out once
 * through drain. A caller stores result or failure and sets completed, then calls drain. drain
 * waits until navigationAllowed returns true, unless the delivery is retired. It then marks itself
 * terminal, clears the stored values, and routes the outcome to deliver, deliverFailure or the
 * undelivered-failure report. finish runs exactly once after that routing, and any failure it
 * throws is attached to an earlier routing failure.
 */
package app.garravan.reverb;

import android.content.Intent;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class RecordingOpenResultDelivery {
    public boolean completed;
    public Throwable failure;
    public Object result;
    public boolean retired;
    public boolean terminal;
    public final Function0 navigationAllowed;
    public final Function1 deliver;
    public final Function0 finish;
    public final Function1 deliverFailure;
    public final Function1 reportUndeliveredFailureWithCause;
    public boolean reportFailureAfterRetirement = true;

    // The third argument is accepted but not kept.
    public RecordingOpenResultDelivery(
            Function0 navigationAllowed,
            Function1 deliver,
            Function0 function,
            Function0 finish,
            Function1 deliverFailure,
            Function1 reportUndeliveredFailureWithCause) {
        this.navigationAllowed = navigationAllowed;
        this.deliver = deliver;
        this.finish = finish;
        this.deliverFailure = deliverFailure;
        this.reportUndeliveredFailureWithCause = reportUndeliveredFailureWithCause;
    }

    /**
     * Takes the chooser that RecordingOpenActivity.intentFor verified and carried as EXTRA_INTENT
     * and delivers it once navigation is allowed; without one, a null result is delivered as a
     * failure. Only the first outcome counts.
     */
    @SuppressWarnings("deprecation")
    public final void open(Intent launchIntent) {
        if (this.completed || this.terminal) return;
        this.result = launchIntent == null ? null : launchIntent.getParcelableExtra(Intent.EXTRA_INTENT);
        this.completed = true;
        drain();
    }

    /** A stored outcome waits while paused: drain refuses until navigation is allowed again. */
    public final void pause() {}

    /** Retires the delivery for good; a failure still pending is then reported, not delivered. */
    public final void cancel() {
        this.retired = true;
        drain();
    }

    public final void drain() {
        // Nothing happens until an outcome is stored, and nothing happens again once terminal is
        // set.
        if (!this.completed || this.terminal) return;
        // A retired delivery skips the navigation gate; otherwise a refused gate returns early and
        // leaves everything in place, so a later drain can try again.
        if (!this.retired && !((Boolean) this.navigationAllowed.invoke())) return;
        // terminal is set before any callback runs, so a drain that re-enters from deliver or
        // finish returns at once.
        this.terminal = true;
        Object result = this.result;
        Throwable failure = this.failure;
        // The stored values are cleared before the callbacks run, so the object no longer holds
        // them after handoff.
        this.result = null;
        this.failure = null;
        Throwable pending = null;
        try {
            if (this.retired) {
                // A null result counts as failure; a retired delivery with a non-null result
                // passes it to no callback.
                if (result == null && this.reportFailureAfterRetirement) {
                    this.reportUndeliveredFailureWithCause.invoke(failure);
                }
            } else if (result == null) {
                Throwable deliveryFailure = null;
                try {
                    this.deliverFailure.invoke(failure);
                } catch (Throwable throwable) {
                    deliveryFailure = throwable;
                }
                if (deliveryFailure != null) {
                    // The failure could not be delivered, so report it instead.
                    try {
                        this.reportUndeliveredFailureWithCause.invoke(failure);
                    } catch (Throwable throwable) {
                        // A throwable cannot suppress itself, so the same instance is never
                        // attached to itself.
                        if (throwable != deliveryFailure) {
                            deliveryFailure.addSuppressed(throwable);
                        }
                    }
                    // The rethrow lands in the outer catch and becomes pending, so finish still
                    // runs.
                    throw deliveryFailure;
                }
            } else {
                this.deliver.invoke(result);
            }
        } catch (Throwable throwable) {
            pending = throwable;
        }

        if (pending == null) {
            this.finish.invoke();
            return;
        }

        // finish always runs; its own failure is attached to the pending one.
        try {
            this.finish.invoke();
        } catch (Throwable throwable) {
            if (throwable != pending) {
                pending.addSuppressed(throwable);
            }
        }
        // sneakyThrow is declared to return RuntimeException only so the throw statement compiles;
        // it actually throws pending unchanged, whether checked or not.
        throw sneakyThrow(pending);
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
