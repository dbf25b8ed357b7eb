/*
 * Flow collector that applies each emitted value to a NativeLibraryController, with classId fixing
 * which flow it serves and how the value is cast. Id 0 treats a positive count as a cue to
 * refresh. Id 1 stores the active mutation ids. Id 2 replaces the pending saves and decides
 * whether the library must reload. Id 3 stores save-job readiness. Any other id tracks the playing
 * recording. No branch suspends.
 */
package app.garravan.reverb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.text.StringsKt;

import kotlinx.coroutines.flow.FlowCollector;

public final class NativeLibraryController5_1 implements FlowCollector {
    public final byte classId;
    public final NativeLibraryController controller;

    public NativeLibraryController5_1(NativeLibraryController nativeLibraryController, byte classId) {
        this.classId = classId;
        this.controller = nativeLibraryController;
    }

    @Override
    public final Object emit(Object obj, Continuation continuation) {
        NativeLibraryController nativeLibraryController = this.controller;
        switch (this.classId) {
            case 0:
                // A value of zero or below, or an emission while input is inactive, is dropped
                // here without a refresh.
                if (((Number) obj).longValue() > 0 && nativeLibraryController.input.active) {
                    nativeLibraryController.refresh(false, false);
                }
                return Unit.INSTANCE;
            case 1:
                nativeLibraryController.activeMutationRecordingIds = (Set) obj;
                nativeLibraryController.invalidate();
                return Unit.INSTANCE;
            case 2:
                List<PendingSave> list = (List<PendingSave>) obj;
                List<PendingSave> list2 = nativeLibraryController.pendingSaves;
                Map map = nativeLibraryController.visibleRecordingIdentities;
                // Refresh when a newly retired save is not visible yet, or a dropped save was never shown.
                boolean z = false;
                // First pass: find a new save that is retired, not failed, has a non-blank
                // published id and identity, and matches no visible recording. It counts only if
                // the old list lacks the same retired entry, so a save already seen that way does
                // not trigger another refresh.
                newSaves:
                for (PendingSave pendingSave : list) {
                    String str = pendingSave.getPublishedRecordingId();
                    String str2 = pendingSave.getPublishedRecordingIdentity();
                    if (pendingSave.terminallyRetired && pendingSave.getPhase() != SavePhase.FAILED && str != null && !StringsKt.isBlank(str) && str2 != null && !StringsKt.isBlank(str2) && !MainActivityKt.matchesPublishedRecording(pendingSave, map)) {
                        for (PendingSave pendingSave2 : list2) {
                            if (Objects.equals(pendingSave2.getId(), pendingSave.getId()) && pendingSave2.terminallyRetired && pendingSave2.getPhase() != SavePhase.FAILED && Objects.equals(pendingSave2.getPublishedRecordingId(), str) && Objects.equals(pendingSave2.getPublishedRecordingIdentity(), str2)) {
                                continue newSaves;
                            }
                        }
                        z = true;
                        break;
                    }
                }
                if (!z) {
                    // Second pass, run only if the first pass found nothing. Example: old list [a,
                    // b] and new list [a]. Save b is checked, and if b does not match
                    // visibleRecordingIdentities, z becomes true.
                    oldSaves:
                    for (PendingSave pendingSave3 : list2) {
                        for (PendingSave pendingSave4 : list) {
                            if (Objects.equals(pendingSave4.getId(), pendingSave3.getId())) {
                                continue oldSaves;
                            }
                        }
                        if (!MainActivityKt.matchesPublishedRecording(pendingSave3, map)) {
                            z = true;
                            break;
                        }
                    }
                }
                // The new list is stored only after both passes, so each comparison runs against
                // the previous emission.
                nativeLibraryController.pendingSaves = list;
                LinkedHashMap outputIdentities = LibraryListItemsKt.pendingSaveOutputIdentities(list);
                // The maps are compared with equals, so a rebuilt but equal identity map leaves
                // visibleDirty unchanged.
                if (!outputIdentities.equals(nativeLibraryController.pendingOutputIdentities)) {
                    nativeLibraryController.pendingOutputIdentities = outputIdentities;
                    nativeLibraryController.visibleDirty = true;
                }
                nativeLibraryController.pendingItemsDirty = true;
                nativeLibraryController.invalidate();
                if (z && nativeLibraryController.input.active) {
                    nativeLibraryController.refresh(true, false);
                }
                return Unit.INSTANCE;
            case 3:
                nativeLibraryController.saveJobsReadiness = (DurableSaveJobs.Readiness) obj;
                nativeLibraryController.pendingItemsDirty = true;
                nativeLibraryController.invalidate();
                return Unit.INSTANCE;
            default:
                RecordingPlaybackState recordingPlaybackState = (RecordingPlaybackState) obj;
                RecordingEntity recordingEntity = recordingPlaybackState.recording;
                // A state that is not playing counts as no recording playing.
                if (!recordingPlaybackState.playing) {
                    recordingEntity = null;
                }
                RecordingEntity recordingEntity2 = nativeLibraryController.playingRecording;
                // The field changes only on a real difference: the same reference or two non-null
                // recordings that pass samePlaybackRecording count as unchanged. While input is
                // inactive, the field is still updated but invalidate is not called.
                if (recordingEntity2 != recordingEntity && (recordingEntity2 == null || recordingEntity == null || !RecordingPlaybackServiceKt.samePlaybackRecording(recordingEntity2, recordingEntity))) {
                    nativeLibraryController.playingRecording = recordingEntity;
                    if (nativeLibraryController.input.active) {
                        nativeLibraryController.invalidate();
                    }
                }
                return Unit.INSTANCE;
        }
    }
}
