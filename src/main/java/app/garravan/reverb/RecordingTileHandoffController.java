/*
 * Tracks a pending recording tile handoff against polled service snapshots, and applies polled
 * service state to the capture UI owner. awaitingRefresh reads the handoff held in the pending
 * reference and compares it with a snapshot. Once the cache generation has moved and the snapshot
 * no longer fits, it drops the handoff; it hands the handoff back only when recording has settled
 * on the target buffer. state copies listening, buffer, size, retention and save fields onto the
 * owner, reconciles the buffer selection and save status, then publishes. changedMembers is a
 * standalone set-difference helper.
 */
package app.garravan.reverb;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

// The fields serve two roles: a tile handoff tracker (observation map and pending handoff)
// and a service state poll (capture UI owner, connection generation and service).
public final class RecordingTileHandoffController {
    /**
     * In the poll role, state compares this with the owner's connection generation; in the tracker
     * role, the constructor seeds it from firstGeneration.
     */
    public long nextGeneration;
    public Object observations;
    public Object pending;

    /**
     * Sets up the tracker role: observations must be non-null, and pending starts as an empty
     * AtomicReference that awaitingRefresh reads and clears.
     */
    public RecordingTileHandoffController(
            Object observations,
            long firstGeneration
    ) {
        this.observations = Objects.requireNonNull(observations);
        nextGeneration = firstGeneration;
        pending = new AtomicReference<RecordingTileHandoff>(null);
    }

    /**
     * Leaves every field null or zero. Before state runs, observations must be set to a
     * NativeCaptureUiOwner and pending to a ReverbService, or the casts in state fail.
     */
    public RecordingTileHandoffController() {}

    /**
     * Adds the symmetric difference of left and right to output: left-only items first, in left's
     * iteration order, then right-only items. Output is not cleared, so its existing entries stay
     * and duplicates collapse. Example: left {a,b} and right {b,c} add a, then c.
     */
    public static void changedMembers(Set<String> left, Set<String> right, LinkedHashSet<String> output) {
        for (String item : left) if (!right.contains(item)) output.add(item);
        for (String item : right) if (!left.contains(item)) output.add(item);
    }

    public boolean isCurrent(RecordingTileObservation observation) {
        Objects.requireNonNull(observation);
        // Compares by identity, not equals, so a deactivated observation, or one replaced by
        // another instance for the same slot, is no longer current; observations must be an
        // EnumMap here.
        return observation.active && ((EnumMap<?, ?>) observations).get(observation.bufferSlot) == observation;
    }

    /**
     * Clears the pending handoff once the cache generation has changed since it started, unless
     * the command is the same, the recorder has settled and the buffer is the source or target.
     * Returns the handoff only when it is ready; otherwise it returns null, and the handoff may
     * stay pending for a later snapshot.
     */
    @SuppressWarnings("unchecked")
    public RecordingTileHandoff awaitingRefresh(RecordingTileSnapshot snapshot, long cacheGeneration) {
        AtomicReference<RecordingTileHandoff> handoff = (AtomicReference<RecordingTileHandoff>) pending;
        boolean recording = snapshot.getListening();
        long command = snapshot.getCommandGeneration();
        RecordingTileHandoff expected = handoff.get();

        if (expected != null) {
            boolean sameCommand = command == expected.commandGeneration;
            ReverbService.BufferSlot target = expected.target;
            ReverbService.BufferSlot committed = snapshot.getActiveBuffer();
            // The recorder counts as settled while listening, or while a capture generation is
            // pending and the committed buffer already equals the target.
            boolean recorderSettled = recording ||
                    (snapshot.getCaptureGenerationPending() && committed == target);
            boolean matchingSource = committed == expected.source || committed == target;
            // While cacheGeneration still equals the value at start, the handoff survives any
            // snapshot. Example: a handoff started at generation 5 stays for a snapshot at 5, but
            // at 6 with a different command generation it is cleared.
            if (cacheGeneration != expected.cacheGenerationAtStart &&
                    (!sameCommand ||
                    !recorderSettled ||
                    !matchingSource)) {
                handoff.set(null);
                expected = null;
            }
        }

        // A snapshot that keeps the handoff can still return null. For example, capture pending on
        // the target without listening passes the keep test, but fails the listening condition
        // here.
        return expected != null &&
                cacheGeneration != expected.cacheGenerationAtStart &&
                command == expected.commandGeneration &&
                recording &&
                snapshot.getActiveBuffer() == expected.target
                        ? expected
                        : null;
    }

    // Applies a polled service state to the capture UI owner.
    public void state(long latestListeningCommandGeneration, boolean isListening, ReverbService.BufferSlot activeBuffer,
            float oneShotDurationSeconds, long oneShotPayloadBytes, float loopingDurationSeconds,
            long loopingPayloadBytes, boolean oneShotAvailable, boolean oneShotAtCapacity, boolean loopingAvailable,
            RetentionMode resolvedRetentionMode, boolean saving) {
        // Clears pendingStatePoll only if it still points at this poll, so a different poll
        // registered meanwhile is left in place.
        NativeCaptureUiOwner owner = (NativeCaptureUiOwner) observations;
        if (owner.getPendingStatePoll$app() == this) {
            owner.setPendingStatePoll$app(null);
        }
        NativeCaptureUiOwner.Bookkeeping bookkeeping = owner.getBookkeeping$app();
        // Ignore results from an older connection or an outdated listening command.
        if (nextGeneration != owner.getServiceUiOwner$app().getConnectionGeneration$app()
                || latestListeningCommandGeneration < bookkeeping.getLatestListeningCommandGeneration()) {
            return;
        }
        // Stores the accepted generation so later polls with a smaller one are rejected; an equal
        // generation still passes.
        bookkeeping.setLatestListeningCommandGeneration(latestListeningCommandGeneration);
        // Captures the previous listening flag and buffer before they are overwritten; the
        // selection rule below uses them to detect a start or a buffer switch.
        boolean wasListening = owner.isListening$app();
        ReverbService.BufferSlot previousBuffer = owner.getActiveBuffer$app();
        owner.setListening$app(isListening);
        owner.setActiveBuffer$app(activeBuffer);
        owner.setOneShotDurationSeconds$app(oneShotDurationSeconds);
        owner.setOneShotPayloadBytes$app(oneShotPayloadBytes);
        owner.setLoopingDurationSeconds$app(loopingDurationSeconds);
        owner.setLoopingPayloadBytes$app(loopingPayloadBytes);
        // Without a resolved retention mode, every tile availability flag becomes false, whatever
        // the service reports.
        boolean hasRetention = resolvedRetentionMode != null;
        boolean oneShotEnabled = hasRetention && oneShotAvailable;
        boolean oneShotFull = oneShotEnabled && oneShotAtCapacity;
        boolean loopingEnabled = hasRetention && loopingAvailable;
        owner.setOneShotEnabled$app(oneShotEnabled);
        owner.setOneShotFull$app(oneShotFull);
        owner.setLoopingEnabled$app(loopingEnabled);
        owner.setResolvedRetentionMode$app(resolvedRetentionMode);
        boolean saveReceiverActive = bookkeeping.getActiveSaveReceiver() != null;
        CaptureSaveStatus saveStatus = owner.getSaveStatus$app();
        // In this role pending holds the service. The token checks run under its export lock so
        // they see one consistent export state.
        ReverbService service = (ReverbService) pending;
        boolean cancellable;
        synchronized (service.getExportStateLock()) {
            ReverbService.ExportCancellationToken token = service.getActiveExportToken();
            cancellable = !service.getExportAdmissionClosed() && !service.getServiceDestroying() && token != null
                    && !token.getCancelled().get()
                    && !token.getPublicationStarted().get() && !token.getCommitted().get();
        }
        // Three transitions: saving with no status starts Saving(cancellable); a cancellable
        // Saving downgrades to Saving(false) once cancelling is no longer possible, and never
        // upgrades back here; a Saving status is cleared when saving has stopped and no save
        // receiver is active. Any other status is kept as is.
        if (saving && saveStatus == null) {
            saveStatus = new CaptureSaveStatus.Saving(cancellable);
        } else if (saving && saveStatus instanceof CaptureSaveStatus.Saving
                && ((CaptureSaveStatus.Saving) saveStatus).cancellable && !cancellable) {
            saveStatus = new CaptureSaveStatus.Saving(false);
        } else if (!saving && !saveReceiverActive && saveStatus instanceof CaptureSaveStatus.Saving) {
            saveStatus = null;
        }
        owner.setSaveStatus$app(saveStatus);
        // && binds tighter than ||, so isSaving is true while the service saves, or while a save
        // receiver is still active with a Saving status.
        owner.setSaving$app(saving || saveReceiverActive && saveStatus instanceof CaptureSaveStatus.Saving);
        owner.setServiceStateHydrated$app(true);
        ReverbService.BufferSlot bufferSelection = owner.getSelectedBuffer$app();
        // A null selection counts as ONE_SHOT, and it is kept unless the follow rule below picks
        // the recorder's buffer. Example: listening on ONE_SHOT and then on LOOPING moves the
        // selection to LOOPING.
        if (bookkeeping.getHasRecorderSelectionBaseline()) {
            ReverbService.BufferSlot current = bufferSelection == null ? ReverbService.BufferSlot.ONE_SHOT
                    : bufferSelection;
            // Follow the recorder only when it starts listening or switches buffers.
            owner.setSelectedBuffer$app(!isListening || activeBuffer == null
                    || wasListening && previousBuffer == activeBuffer ? current : activeBuffer);
        } else {
            // The first accepted poll picks a starting selection. The order is the existing
            // selection, then the active buffer, then ONE_SHOT when it is enabled and either not
            // full or looping is unavailable, then LOOPING when enabled, else ONE_SHOT. Example:
            // ONE_SHOT enabled but full, LOOPING enabled, gives LOOPING.
            ReverbService.BufferSlot initial;
            if (bufferSelection != null) {
                initial = bufferSelection;
            } else if (activeBuffer != null) {
                initial = activeBuffer;
            } else if (oneShotEnabled && (!oneShotFull || !loopingEnabled)) {
                initial = ReverbService.BufferSlot.ONE_SHOT;
            } else if (loopingEnabled) {
                initial = ReverbService.BufferSlot.LOOPING;
            } else {
                initial = ReverbService.BufferSlot.ONE_SHOT;
            }
            owner.setSelectedBuffer$app(initial);
            // Once set, later polls use the follow-the-recorder branch instead of this initial
            // choice.
            bookkeeping.setHasRecorderSelectionBaseline(true);
        }
        // Publishes only after every owner field has been written, so one publish carries the
        // whole poll.
        owner.publish$app();
    }
}
