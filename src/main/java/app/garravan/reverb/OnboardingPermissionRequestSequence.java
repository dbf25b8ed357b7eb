/*
 * Drives the onboarding permission flow with a fixed request order, the one permission currently
 * pending, and flags about leaving the foreground or reviewing settings. missing decides from a
 * status snapshot whether a permission still needs granting. completed clears the pending request
 * and its flags once that same permission finishes, so the caller sets pending before asking and
 * reports back afterwards.
 */
package app.garravan.reverb;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;

import garravan.ui.reverb.onboarding.OnboardingPermission;
import garravan.ui.reverb.onboarding.OnboardingPermissionStatus;

public final class OnboardingPermissionRequestSequence {
    public static final List<OnboardingPermission> requestOrder = CollectionsKt.listOf(
            OnboardingPermission.MICROPHONE,
            OnboardingPermission.STORAGE,
            OnboardingPermission.ALL_FILES,
            OnboardingPermission.RECOVERY,
            OnboardingPermission.NOTIFICATIONS,
            OnboardingPermission.BATTERY,
            OnboardingPermission.OVERLAY);
    public int attemptedMask;
    public OnboardingPermission pending;
    public boolean batteryLeftForeground;
    public boolean settingsReview;
    public boolean settingsLeftForeground;

    // Cases follow the declaration order of OnboardingPermission.
    public static boolean missing(OnboardingPermissionStatus status, OnboardingPermission permission) {
        // Switching on the ordinal means that reordering the enum constants changes which status
        // check each permission gets.
        switch (permission.ordinal()) {
            case 0:
                return !status.microphoneAllowed;
            case 1:
                return status.storageRequired && !status.storageAllowed;
            case 2:
                // Counts as missing only when recovery is required and neither the recovery grant
                // nor the all-files grant is present, so all-files access alone satisfies this
                // check.
                return status.recoveryRequired && !status.recoveryAllowed && !status.allFilesAllowed;
            case 3:
                return status.notificationPermissionRequired && !status.notificationsAllowed;
            case 4:
                return !status.batteryOptimizationAllowed;
            case 5:
                // Missing only where the status marks all-files access as available and it is not
                // yet allowed; when it is unavailable this check never reports missing.
                return status.allFilesAvailable && !status.allFilesAllowed;
            case 6:
                return !status.overlayAllowed;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Makes permission the pending request and marks it attempted, with fresh foreground and
     * settings flags. Refused, returning false, while another request is still pending.
     */
    public final boolean setPending(OnboardingPermission permission) {
        if (pending != null) return false;
        attemptedMask |= 1 << permission.ordinal();
        pending = permission;
        batteryLeftForeground = false;
        settingsReview = false;
        settingsLeftForeground = false;
        return true;
    }

    public final void completed(OnboardingPermission permission) {
        // Ignores completion of any permission other than the pending one, so a late result for an
        // earlier request cannot clear the flags of the current request.
        if (pending != permission) return;
        pending = null;
        batteryLeftForeground = false;
        settingsReview = false;
        settingsLeftForeground = false;
    }
}
