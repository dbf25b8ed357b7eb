/*
 * Coordinates one preview track's play, write and quiet steps around a terminal flag. play and
 * silence share audioGate, write holds writeGate, and all of them read or set terminal under
 * stateLock, so once retire has run no new play or write operation starts. silence retires the
 * owner, which registers a ticket with the shared coordinator, then attempts pause and flush once
 * and moves the ticket to QUIET only if both succeed. Later silence calls return the first
 * attempt's outcome.
 */
package app.garravan.reverb;

import java.util.LinkedHashMap;
import java.util.concurrent.RejectedExecutionException;

import kotlin.ExceptionsKt;
import kotlin.jvm.functions.Function0;

public final class PreviewTrackQuietOwner {
    public final PreviewQuietCoordinator coordinator;
    /**
     * Held across play and silence, so a pause and flush never run while a play operation is
     * inside.
     */
    public final Object audioGate = new Object();
    public final Object stateLock = new Object();
    /**
     * Separate from audioGate, so writes do not queue behind play or silence, and those do not
     * queue behind writes.
     */
    public final Object writeGate = new Object();

    /**
     * Set only by retire; once true, play returns false and write returns null without invoking
     * their operations.
     */
    public boolean terminal;
    /**
     * Set by the first silence call, so later calls skip pause and flush and reuse quietSucceeded.
     */
    public boolean quietAttempted;
    public boolean quietSucceeded;
    /**
     * First failure thrown by pause or flush; a later, different failure is attached to it as
     * suppressed.
     */
    public Throwable quietFailure;
    /**
     * Created by the first retire and reused afterwards, so one owner registers at most one
     * ticket.
     */
    public PreviewQuietCoordinator.Ticket ticket;
    public boolean silenceDispatched;
    public RejectedExecutionException silenceDispatchFailure;
    public boolean cleanupDispatched;
    public boolean releaseClaimed;

    public volatile boolean nativeReleaseSucceeded;

    /**
     * Running total of positive write results, updated only under writeGate and volatile so other
     * threads can read it without that lock.
     */
    public volatile long acceptedWriteBytes;

    public PreviewTrackQuietOwner(PreviewQuietCoordinator coordinator) {
        this.coordinator = coordinator;
    }

    /**
     * Runs operation unless retired and returns whether it ran; the terminal check and the
     * operation share one audioGate hold, so silence cannot start between them.
     */
    public final boolean play(Function0 operation) {
        synchronized (audioGate) {
            boolean terminal;
            synchronized (stateLock) {
                terminal = this.terminal;
            }
            if (terminal) {
                return false;
            }
            operation.invoke();
            return true;
        }
    }

    /**
     * Returns null when retired, else the operation's Integer result; for example results 512 then
     * -3 raise acceptedWriteBytes by 512 only.
     */
    public final Integer write(Function0 operation) {
        synchronized (writeGate) {
            boolean terminal;
            synchronized (stateLock) {
                terminal = this.terminal;
            }
            if (terminal) {
                return null;
            }
            Object result = operation.invoke();
            int written = ((Number) result).intValue();
            if (written > 0) {
                acceptedWriteBytes += written;
            }
            return (Integer) result;
        }
    }

    /**
     * Marks the owner terminal and returns its ticket, creating one on the first call: the
     * coordinator's nextId goes up by one, for example 4 to 5, and the new ticket is stored in its
     * retiring map under that id. Locks are always taken as stateLock, then coordinator.lock.
     */
    public final PreviewQuietCoordinator.Ticket retire() {
        PreviewQuietCoordinator.Ticket retired;
        synchronized (stateLock) {
            terminal = true;
            retired = ticket;
            if (retired == null) {
                // Register a new retiring ticket with the shared coordinator.
                synchronized (coordinator.lock) {
                    long id = coordinator.nextId + 1L;
                    coordinator.nextId = id;
                    retired = new PreviewQuietCoordinator.Ticket(id);
                    ((LinkedHashMap) coordinator.retiring).put(id, retired);
                }
                ticket = retired;
            }
        }
        return retired;
    }

    /**
     * Retires first, so no new play or write can begin, then under audioGate tries pause and flush
     * once; flush still runs when pause throws.
     */
    public final boolean silence(Function0 pause, Function0 flush) {
        PreviewQuietCoordinator.Ticket retired = retire();
        synchronized (audioGate) {
            if (!quietAttempted) {
                quietAttempted = true;
                boolean paused;
                try {
                    pause.invoke();
                    paused = true;
                } catch (Throwable failure) {
                    Throwable previous = quietFailure;
                    if (previous == null) {
                        quietFailure = failure;
                    } else if (previous != failure) {
                        ExceptionsKt.addSuppressed(previous, failure);
                    }
                    paused = false;
                }
                boolean flushed;
                try {
                    flush.invoke();
                    flushed = true;
                } catch (Throwable failure) {
                    Throwable previous = quietFailure;
                    if (previous == null) {
                        quietFailure = failure;
                    } else if (previous != failure) {
                        ExceptionsKt.addSuppressed(previous, failure);
                    }
                    flushed = false;
                }
                // Both steps must have returned normally; otherwise the ticket's status is left
                // unchanged and false is returned on every call.
                quietSucceeded = paused && flushed;
                if (quietSucceeded) {
                    coordinator.transition(retired, PreviewQuietCoordinator.Status.QUIET);
                }
            }
            return quietSucceeded;
        }
    }
}
