/*
 * Gates capture commands: submit records a token in pending under lock, asks admit, then hands
 * dispatch a runnable that runs beforeDispatch and queues a second dispatch to finish the token.
 * finish removes a token and returns true only when that left pending empty, so release runs only
 * when the last outstanding command completes. isActive reports whether any token is outstanding.
 * After closeAdmission, each later submit returns false, while tokens already pending still finish
 * normally.
 */
package app.garravan.reverb;

import java.util.HashSet;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class CaptureCommandAdmission {
    public final Object lock = new Object();
    public final HashSet<Object> pending = new HashSet<>();
    public boolean closed;

    public final boolean isActive() {
        synchronized (lock) {
            return !pending.isEmpty();
        }
    }

    public final void closeAdmission() {
        synchronized (lock) {
            closed = true;
        }
    }

    public final boolean submit(
            Function0<Boolean> admit,
            Function1<Runnable, Boolean> dispatch,
            Function0<Unit> release,
            Function0<Unit> beforeDispatch
    ) {
        // The lock is held through admit and dispatch; Java monitors are reentrant, so a dispatch
        // that runs inline and calls finish on this thread does not block.
        synchronized (lock) {
            if (closed) return false;
            Object token = new Object();
            pending.add(token);
            boolean admitted = false;
            boolean dispatched;
            try {
                admitted = admit.invoke();
                if (!admitted) {
                    finish(token);
                    return false;
                }
                dispatched = dispatch.invoke((Runnable) () -> {
                    try {
                        beforeDispatch.invoke();
                    } finally {
                        Runnable queued = () -> {
                            if (finish(token)) release.invoke();
                        };
                        boolean requeued;
                        try {
                            requeued = dispatch.invoke(queued);
                        } catch (RuntimeException ignored) {
                            requeued = false;
                        }
                        // Release inline when the completion could not be queued.
                        if (!requeued) queued.run();
                    }
                });
            } catch (Throwable throwable) {
                // A failed admission never ran, so only a failed dispatch releases.
                if (finish(token) && admitted) release.invoke();
                throw throwable;
            }
            if (!dispatched && finish(token)) release.invoke();
            return dispatched;
        }
    }

    public final boolean finish(Object token) {
        synchronized (lock) {
            // With two tokens pending, finishing the first returns false and the second returns
            // true; a token not in pending returns false.
            return pending.remove(token) && pending.isEmpty();
        }
    }
}
