/*
 * Binds a notification duration in seconds to the owner that rendered it and guards updates with a
 * revision counter. commit clamps the request to 1..maximum, passes it to a caller-supplied
 * function, and accepts the result only if nothing changed meanwhile. finishInteraction commits
 * any pendingSeconds recorded during an interaction, always reports the current seconds, and ends
 * the interaction token.
 */
package app.garravan.reverb;

import kotlin.ExceptionsKt;
import kotlin.ranges.RangesKt;
import kotlin.jvm.functions.Function1;

public final class NotificationDurationBinding {
    public final StateSlots interactionState;
    public int seconds = 1;
    public int maximum = 1;
    public long revision;
    public Long renderedOwner;
    public boolean enabled;
    public Object interactionToken;
    public Long interactionRevision;
    public Long ownerRevision;
    public Integer pendingSeconds;

    public NotificationDurationBinding(StateSlots interactionState) {
        this.interactionState = interactionState;
    }

    /**
     * Example: with maximum 60, a request of 90 invokes commit with 60. The result is rejected and
     * null is returned if the binding is disabled, the revision moved during the call, the owner
     * differs, or the committed seconds fall outside 1..maximum. Success bumps the revision, so
     * any commit started earlier goes stale.
     */
    public Integer commit(int requestedSeconds, long owner, Function1<Integer, NotificationDurationCommit> commit) {
        long expectedRevision = revision;
        int value = RangesKt.coerceIn(requestedSeconds, 1, maximum);
        NotificationDurationCommit committed = commit.invoke(value);
        if (committed == null || !enabled || revision != expectedRevision ||
            renderedOwner == null || renderedOwner != owner ||
            committed.seconds < 1 || committed.seconds > maximum) {
            return null;
        }
        seconds = committed.seconds;
        renderedOwner = committed.owner;
        revision++;
        return seconds;
    }

    // Wheel movements during an interaction are kept as the seconds finishInteraction commits.
    public void select(double seconds) {
        if (interactionToken != null) {
            pendingSeconds = (int) Math.round(seconds);
        }
    }

    public void finishInteraction(Long owner, Function1<Integer, NotificationDurationCommit> commit,
        DurationCallback callback) {
        Integer finalSeconds = pendingSeconds;
        // The pending value is dropped unless owner matches both renderedOwner and ownerRevision
        // and the interaction started at the current revision.
        if (!enabled || owner == null || renderedOwner == null ||
            owner.longValue() != renderedOwner.longValue() ||
            interactionRevision == null || interactionRevision != revision ||
            ownerRevision == null || owner.longValue() != ownerRevision.longValue()) {
            finalSeconds = null;
        }
        // The interaction fields are cleared before commit and callback run, so a failure in
        // either leaves no stale interaction behind.
        Object token = interactionToken;
        interactionToken = null;
        interactionRevision = null;
        ownerRevision = null;
        pendingSeconds = null;
        Throwable failure = null;
        if (finalSeconds != null) {
            try {
                if (owner == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                commit(finalSeconds, owner, commit);
            } catch (Throwable commitFailure) {
                failure = commitFailure;
            }
        }
        // The callback always runs, even after a failed commit. A callback failure is attached as
        // suppressed to the commit failure, and the token is ended in every case.
        try {
            callback.invoke(seconds);
        } catch (Throwable suppressed) {
            if (failure == null) {
                failure = suppressed;
            } else if (failure != suppressed) {
                ExceptionsKt.addSuppressed(failure, suppressed);
            }
        } finally {
            if (token != null) {
                interactionState.end(token);
            }
        }
        // The first failure is rethrown only after cleanup has finished.
        if (failure != null) {
            throw rethrow(failure);
        }
    }

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
