/*
 * Lifecycle observer that keeps a NativeLibraryController in step with its owner's pause, resume
 * and stop events, and does nothing once the controller is closed. On pause it retires any share
 * request and invalidates the playback route's proof. On resume it drains a waiting share delivery
 * and may refresh. On stop it settles pending deletions unless a deletion prompt is still awaited,
 * and any exception from that work is rethrown after both steps have run.
 */
package app.garravan.reverb;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.jvm.internal.Ref;

public final class NativeLibraryControllerExternalSyntheticLambda4 implements LifecycleEventObserver {
    public final NativeLibraryController controller;
    public final boolean refreshOnResume;
    public final Ref.BooleanRef resumeArmed;

    public NativeLibraryControllerExternalSyntheticLambda4(NativeLibraryController nativeLibraryController, boolean refreshOnResume, Ref.BooleanRef resumeArmed) {
        this.controller = nativeLibraryController;
        this.refreshOnResume = refreshOnResume;
        this.resumeArmed = resumeArmed;
    }

    @Override
    public final void onStateChanged(LifecycleOwner lifecycleOwner, Lifecycle.Event event) {
        NativeLibraryController nativeLibraryController = this.controller;
        if (nativeLibraryController.getClosed()) {
            return;
        }
        if (event == Lifecycle.Event.ON_PAUSE) {
            nativeLibraryController.retireShareRequest(true);
            nativeLibraryController.getPlaybackRoute().invalidateProof();
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            RecordingOpenResultDelivery delivery = nativeLibraryController.getShareDelivery()[0];
            if (delivery != null) {
                delivery.drain();
            }
        }
        // resumeArmed is a shared BooleanRef read at each event, so whoever holds the same ref can
        // arm or disarm the resume refresh after registration.
        if (this.refreshOnResume && this.resumeArmed.element && event == Lifecycle.Event.ON_RESUME) {
            nativeLibraryController.refresh(false, false);
        }
        // Runs only when there is deletion work, meaning a consent check is in progress or
        // pendingDeletions is non-empty, and only while no prompt is awaiting the user.
        if (event == Lifecycle.Event.ON_STOP && !nativeLibraryController.getAwaitingDeletionPrompt()
                && (nativeLibraryController.getCheckingDeletionConsent() || !nativeLibraryController.getPendingDeletions().isEmpty())) {
            // Both steps run even if the first fails; the first failure wins, later ones are suppressed.
            Throwable failure = null;
            try {
                nativeLibraryController.clearUndoNotice(null);
            } catch (Throwable t) {
                failure = t;
            }
            try {
                // During a consent check the deletions are not handed off; the flag only records
                // that the owner stopped while the check was running.
                if (nativeLibraryController.getCheckingDeletionConsent()) {
                    nativeLibraryController.setLeftDuringDeletionCheck(true);
                } else {
                    nativeLibraryController.handOffPendingDeletions();
                }
            } catch (Throwable t) {
                if (failure == null) {
                    failure = t;
                } else if (t != failure) {
                    failure.addSuppressed(t);
                }
            }
            if (failure != null) {
                throw sneakyThrow(failure);
            }
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
