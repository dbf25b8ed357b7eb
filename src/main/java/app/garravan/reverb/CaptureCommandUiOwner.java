/*
 * Tracks accepted capture commands as opaque tokens in a pending set guarded by lock. submit adds
 * a token, asks durableRestart to claim the command, and hands a CaptureCommandWork to dispatch.
 * When the last token leaves the set, releasePending runs. closeAdmission and retire both make
 * later submit calls return false; retire also empties the set.
 */
package app.garravan.reverb;

import java.util.HashSet;

public final class CaptureCommandUiOwner {
    public final Object lock;
    public final HashSet pending;
    public boolean retired;

    public CaptureCommandUiOwner(byte b) {
        // Both branches build the same empty state, so the byte has no effect.
        switch (b) {
            case 1:
                lock = new Object();
                pending = new HashSet();
                break;
            default:
                lock = new Object();
                pending = new HashSet();
                break;
        }
    }

    /** Permanently rejects new submissions without disturbing accepted work. */
    public void closeAdmission() {
        synchronized (lock) {
            retired = true;
        }
    }

    /** @return whether the entry was pending and no other entries remain. */
    public boolean finish(Object obj) {
        boolean z;
        synchronized (this.lock) {
            // Example: with pending {a, b}, finish(a) returns false because b remains. finish(b)
            // then returns true. A repeated finish(b) returns false because remove fails.
            z = this.pending.remove(obj) && this.pending.isEmpty();
        }
        return z;
    }

    /** @return whether any accepted commands have not finished. */
    public boolean isActive() {
        boolean z;
        synchronized (lock) {
            z = !pending.isEmpty();
        }
        return z;
    }

    /** Rejects new submissions, drops pending entries and voids their late callbacks. */
    public void retire() {
        final Iterable pendingCommands;
        // The set is copied and cleared under lock. Each feedback entry's callback is then cleared
        // under that entry's own monitor, after lock is released.
        synchronized (lock) {
            retired = true;
            pendingCommands = kotlin.collections.CollectionsKt.toList(pending);
            pending.clear();
        }
        for (Object entry : pendingCommands) {
            if (!(entry instanceof CaptureCommandFeedback)) {
                continue;
            }
            CaptureCommandFeedback feedback = (CaptureCommandFeedback) entry;
            synchronized (feedback) {
                CaptureCommandFeedback feedback2 = feedback;
                feedback2.callback = null;
            }
        }
    }

    /**
     * Admits a command, claims it, and hands it to dispatch; the pending entry is released
     * when the dispatched work runs or is rejected, or here when dispatch does not take it.
     *
     * @return whether dispatch accepted the command.
     */
    public boolean submit(
        final kotlin.jvm.functions.Function0<java.lang.Boolean> durableRestart,
        final kotlin.jvm.functions.Function1<? super kotlin.jvm.functions.Function0<kotlin.Unit>, kotlin.Unit> afterCanonicalPublication,
        final kotlin.jvm.functions.Function0<kotlin.Unit> releasePending,
        final kotlin.jvm.functions.Function0<kotlin.Unit> rejectCanonicalCommand,
        final kotlin.jvm.functions.Function1<? super java.lang.Runnable, java.lang.Boolean> dispatch,
        final kotlin.jvm.functions.Function0<kotlin.Unit> startControlService
    ) {
        // The whole admission, including durableRestart and dispatch, runs with lock held. Calls
        // back into finish work because Java monitors are reentrant.
        synchronized (this.lock) {
            final boolean retired = this.retired;
            if (retired) {
                return false;
            }
            // A fresh Object gives each submission its own identity in the pending set.
            final Object owner = new Object();
            pending.add(owner);
            boolean claimed = false;
            try {
                claimed = (boolean) durableRestart.invoke();
                // When durableRestart declines, the token is removed again and submit reports not
                // accepted.
                if (!claimed) {
                    if (finish(owner) && claimed) {
                        releasePending.invoke();
                        return false;
                    }
                    return false;
                }
                // The same inner work is given to both the run and the reject wrappers. Both of
                // its callbacks finish the same token, and CaptureCommandWork runs its work at
                // most once.
                final CaptureCommandWork work = new CaptureCommandWork(
                    new CaptureCommandAdmission$$ExternalSyntheticLambda0(
                        this,
                        owner,
                        releasePending,
                        (byte) 0
                    ),
                    new CaptureCommandAdmission$$ExternalSyntheticLambda0(
                        this,
                        owner,
                        releasePending,
                        (byte) 1
                    )
                );
                final boolean accepted = (boolean) dispatch.invoke(new CaptureCommandWork(
                    new ReverbServiceLambda6(
                        startControlService,
                        afterCanonicalPublication,
                        work,
                        (byte) 2
                    ),
                    (kotlin.jvm.functions.Function0<kotlin.Unit>) (kotlin.jvm.functions.Function0<?>) new MainActivity$$ExternalSyntheticLambda8(
                        rejectCanonicalCommand,
                        work,
                        (byte) 4
                    )
                ));
                // The token stays pending when dispatch accepted. When dispatch refused,
                // releasePending runs only if removing this token emptied the set.
                if (accepted || !finish(owner) || !claimed) {
                    return accepted;
                }
                releasePending.invoke();
                return accepted;
            }
            catch (final Throwable error) {
                // On any exception, the token is removed, pending is released if this was the last
                // entry, and the error is rethrown unchanged.
                if (finish(owner) && claimed) {
                    releasePending.invoke();
                }
                throw error;
            }
        }
    }

}
