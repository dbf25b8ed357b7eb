/*
 * Immutable value holding nine boolean flags: allowed and required states for microphone, storage,
 * recovery, notifications and battery optimization, plus whether interaction is enabled. equals,
 * hashCode and toString all walk the fields in the same declared order. Two instances built from
 * the same flags therefore compare equal and hash alike, so a freshly computed status can be
 * compared with an earlier one to spot a change.
 */
package app.garravan.reverb.nativeui;

import app.garravan.reverb.CaptureResolvedBufferState$$ExternalSyntheticOutline0;
import app.garravan.reverb.NativeLibraryPresentation$$ExternalSyntheticOutline0;

public final class OnboardingPermissionStatus {
    public final boolean microphoneAllowed;
    public final boolean storageRequired;
    public final boolean storageAllowed;
    public final boolean recoveryRequired;
    public final boolean recoveryAllowed;
    public final boolean notificationPermissionRequired;
    public final boolean notificationsAllowed;
    public final boolean batteryOptimizationAllowed;
    public final boolean interactionEnabled;
    /**
     * Arguments follow the field order exactly. With nine positional booleans a swapped pair still
     * compiles, so callers must keep to this order.
     */
    public OnboardingPermissionStatus(boolean microphoneAllowed, boolean storageRequired, boolean storageAllowed, boolean recoveryRequired, boolean recoveryAllowed, boolean notificationPermissionRequired, boolean notificationsAllowed, boolean batteryOptimizationAllowed, boolean interactionEnabled) {
        this.microphoneAllowed = microphoneAllowed;
        this.storageRequired = storageRequired;
        this.storageAllowed = storageAllowed;
        this.recoveryRequired = recoveryRequired;
        this.recoveryAllowed = recoveryAllowed;
        this.notificationPermissionRequired = notificationPermissionRequired;
        this.notificationsAllowed = notificationsAllowed;
        this.batteryOptimizationAllowed = batteryOptimizationAllowed;
        this.interactionEnabled = interactionEnabled;
    }

    @Override
    public boolean equals(Object o) {
        // Identity short-circuits to true. Otherwise only another OnboardingPermissionStatus can
        // be equal, and null fails the instanceof test.
        if (this == o) {
            return true;
        }
        if (!(o instanceof OnboardingPermissionStatus)) {
            return false;
        }
        OnboardingPermissionStatus status = (OnboardingPermissionStatus) o;
        // Flags are compared in declaration order and the first difference returns false. Any new
        // field must be added here, to hashCode and to toString.
        if (microphoneAllowed != status.microphoneAllowed) {
            return false;
        }
        if (storageRequired != status.storageRequired) {
            return false;
        }
        if (storageAllowed != status.storageAllowed) {
            return false;
        }
        if (recoveryRequired != status.recoveryRequired) {
            return false;
        }
        if (recoveryAllowed != status.recoveryAllowed) {
            return false;
        }
        if (notificationPermissionRequired != status.notificationPermissionRequired) {
            return false;
        }
        if (notificationsAllowed != status.notificationsAllowed) {
            return false;
        }
        if (batteryOptimizationAllowed != status.batteryOptimizationAllowed) {
            return false;
        }
        return interactionEnabled == status.interactionEnabled;
    }

    @Override
    public int hashCode() {
        // Starts from the microphone flag's hash times 31. Each following flag up to
        // batteryOptimizationAllowed is then passed through mixHash with the running value and 31,
        // so the hash depends on field order.
        int hash = CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(CaptureResolvedBufferState$$ExternalSyntheticOutline0.mixHash(Boolean.hashCode(microphoneAllowed)
                * 31, 31, storageRequired), 31, storageAllowed), 31, recoveryRequired), 31, recoveryAllowed), 31,
                notificationPermissionRequired), 31, notificationsAllowed), 31, batteryOptimizationAllowed);
        // interactionEnabled is added at the end instead of going through mixHash. It still
        // changes the result: flipping only that flag shifts the hash by 6, the gap between
        // Boolean.hashCode values 1231 and 1237.
        return Boolean.hashCode(interactionEnabled) + hash;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("OnboardingPermissionStatus(microphoneAllowed=");
        builder.append(microphoneAllowed);
        builder.append(", storageRequired=");
        builder.append(storageRequired);
        builder.append(", storageAllowed=");
        // Each appendFields call receives a value, the next label, the next value and the label
        // after that. The three calls cover storageAllowed through batteryOptimizationAllowed, and
        // the last label precedes interactionEnabled.
        NativeLibraryPresentation$$ExternalSyntheticOutline0.appendFields(builder, storageAllowed, ", recoveryRequired=",
                recoveryRequired, ", recoveryAllowed=");
        NativeLibraryPresentation$$ExternalSyntheticOutline0.appendFields(builder, recoveryAllowed,
                ", notificationPermissionRequired=", notificationPermissionRequired, ", notificationsAllowed=");
        NativeLibraryPresentation$$ExternalSyntheticOutline0.appendFields(builder, notificationsAllowed,
                ", batteryOptimizationAllowed=", batteryOptimizationAllowed, ", interactionEnabled=");
        return builder.append(interactionEnabled).append(")").toString();
    }
}
