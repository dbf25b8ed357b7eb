/*
 * Immutable snapshot of twelve boolean flags describing onboarding permission state, compared by
 * value. The constructor copies each argument into a public final field. equals, hashCode and
 * toString all visit the same fields in the same declaration order, so two snapshots built from
 * identical flags are equal, hash alike and print alike. Adding a flag means changing the
 * constructor and all three methods together, or equality and hashing drift apart.
 */
package garravan.ui.reverb.onboarding;

/**
 * Final, so the instanceof check in equals never meets a subclass and equality stays symmetric.
 */
public final class OnboardingPermissionStatus {

    public final boolean microphoneAllowed;

    /**
     * No invariant links a Required flag to its Allowed partner. The constructor accepts any mix,
     * such as storageRequired false with storageAllowed true, and callers must read each pair
     * themselves.
     */
    public final boolean storageRequired;

    public final boolean storageAllowed;

    public final boolean recoveryRequired;

    public final boolean recoveryAllowed;

    public final boolean notificationPermissionRequired;

    public final boolean notificationsAllowed;

    public final boolean batteryOptimizationAllowed;

    public final boolean interactionEnabled;

    public final boolean allFilesAvailable;

    public final boolean allFilesAllowed;

    public final boolean overlayAllowed;

    /**
     * Takes all twelve flags by position in field order. Every parameter is a boolean, so swapping
     * two arguments still compiles, and call sites must match this order exactly.
     */
    public OnboardingPermissionStatus(
        final boolean microphoneAllowed,
        final boolean storageRequired,
        final boolean storageAllowed,
        final boolean recoveryRequired,
        final boolean recoveryAllowed,
        final boolean notificationPermissionRequired,
        final boolean notificationsAllowed,
        final boolean batteryOptimizationAllowed,
        final boolean interactionEnabled,
        final boolean allFilesAvailable,
        final boolean allFilesAllowed,
        final boolean overlayAllowed
    ) {
        this.microphoneAllowed = microphoneAllowed;
        this.storageRequired = storageRequired;
        this.storageAllowed = storageAllowed;
        this.recoveryRequired = recoveryRequired;
        this.recoveryAllowed = recoveryAllowed;
        this.notificationPermissionRequired = notificationPermissionRequired;
        this.notificationsAllowed = notificationsAllowed;
        this.batteryOptimizationAllowed = batteryOptimizationAllowed;
        this.interactionEnabled = interactionEnabled;
        this.allFilesAvailable = allFilesAvailable;
        this.allFilesAllowed = allFilesAllowed;
        this.overlayAllowed = overlayAllowed;
    }

    @Override
    public boolean equals(
        final Object o
    ) {
        if (this == o) return true;
        // Also rejects null, because instanceof is false for null.
        if (!(o instanceof OnboardingPermissionStatus)) return false;
        final OnboardingPermissionStatus status = (OnboardingPermissionStatus) o;
        if (this.microphoneAllowed != status.microphoneAllowed) return false;
        if (this.storageRequired != status.storageRequired) return false;
        if (this.storageAllowed != status.storageAllowed) return false;
        if (this.recoveryRequired != status.recoveryRequired) return false;
        if (this.recoveryAllowed != status.recoveryAllowed) return false;
        if (this.notificationPermissionRequired != status.notificationPermissionRequired) return false;
        if (this.notificationsAllowed != status.notificationsAllowed) return false;
        if (this.batteryOptimizationAllowed != status.batteryOptimizationAllowed) return false;
        if (this.interactionEnabled != status.interactionEnabled) return false;
        if (this.allFilesAvailable != status.allFilesAvailable) return false;
        if (this.allFilesAllowed != status.allFilesAllowed) return false;
        // The last flag decides the result only after the eleven earlier comparisons have all
        // matched.
        return this.overlayAllowed == status.overlayAllowed;
    }

    @Override
    public int hashCode() {
        // Boolean.hashCode yields 1231 for true and 1237 for false, and each step multiplies the
        // running value by 31 before adding the next flag. With the first two flags true, the
        // value after the storageRequired step is 1231 * 31 + 1231 = 39392. Later steps overflow
        // int and wrap, which does no harm because the hash only has to stay consistent with
        // equals.
        int result = Boolean.hashCode(this.microphoneAllowed);
        result = 31 * result + Boolean.hashCode(this.storageRequired);
        result = 31 * result + Boolean.hashCode(this.storageAllowed);
        result = 31 * result + Boolean.hashCode(this.recoveryRequired);
        result = 31 * result + Boolean.hashCode(this.recoveryAllowed);
        result = 31 * result + Boolean.hashCode(this.notificationPermissionRequired);
        result = 31 * result + Boolean.hashCode(this.notificationsAllowed);
        result = 31 * result + Boolean.hashCode(this.batteryOptimizationAllowed);
        result = 31 * result + Boolean.hashCode(this.interactionEnabled);
        result = 31 * result + Boolean.hashCode(this.allFilesAvailable);
        result = 31 * result + Boolean.hashCode(this.allFilesAllowed);
        return 31 * result + Boolean.hashCode(this.overlayAllowed);
    }

    @Override
    public String toString() {
        // 320 is only an initial capacity; StringBuilder grows if the text is longer, so the
        // number changes nothing visible.
        final StringBuilder sb = new StringBuilder(320);
        sb.append("OnboardingPermissionStatus");
        sb.append('(');
        sb.append("microphoneAllowed");
        sb.append('=').append(this.microphoneAllowed).append(", ");
        sb.append("storageRequired");
        sb.append('=').append(this.storageRequired).append(", ");
        sb.append("storageAllowed");
        sb.append('=').append(this.storageAllowed).append(", ");
        sb.append("recoveryRequired");
        sb.append('=').append(this.recoveryRequired).append(", ");
        sb.append("recoveryAllowed");
        sb.append('=').append(this.recoveryAllowed).append(", ");
        sb.append("notificationPermissionRequired");
        sb.append('=').append(this.notificationPermissionRequired).append(", ");
        sb.append("notificationsAllowed");
        sb.append('=').append(this.notificationsAllowed).append(", ");
        sb.append("batteryOptimizationAllowed");
        sb.append('=').append(this.batteryOptimizationAllowed).append(", ");
        sb.append("interactionEnabled");
        sb.append('=').append(this.interactionEnabled).append(", ");
        sb.append("allFilesAvailable");
        sb.append('=').append(this.allFilesAvailable).append(", ");
        sb.append("allFilesAllowed");
        sb.append('=').append(this.allFilesAllowed).append(", ");
        sb.append("overlayAllowed");
        // The final flag gets no trailing separator, giving output like
        // OnboardingPermissionStatus(microphoneAllowed=true, ..., overlayAllowed=false).
        sb.append('=').append(this.overlayAllowed);
        sb.append(')');
        return sb.toString();
    }
}
