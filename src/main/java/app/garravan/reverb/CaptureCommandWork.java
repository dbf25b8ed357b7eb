/*
 * Runnable that wraps a work callback and a rejection callback and runs the work once.
 */
package app.garravan.reverb;

/**
 * @property claimed lets the work run at most once.
 */
public final class CaptureCommandWork implements java.lang.Runnable {
    public final kotlin.jvm.functions.Function0<kotlin.Unit> work;
    /**
     * Only stored here; run never calls it.
     */
    public final kotlin.jvm.functions.Function0<kotlin.Unit> rejected;
    public final java.util.concurrent.atomic.AtomicBoolean claimed = new java.util.concurrent.atomic.AtomicBoolean();

    public CaptureCommandWork(final kotlin.jvm.functions.Function0<kotlin.Unit> work, final kotlin.jvm.functions.Function0<kotlin.Unit> rejected) {
        this.work = work;
        this.rejected = rejected;
    }

    @java.lang.Override
    public final void run() {
        // compareAndSet makes a second or concurrent run see true and do nothing.
        if (claimed.compareAndSet(false, true)) {
            work.invoke();
        }
    }

}
