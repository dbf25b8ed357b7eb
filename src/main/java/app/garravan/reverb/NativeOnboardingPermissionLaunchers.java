/*
 * Groups four launchers registered with an AndroidX ActivityResultRegistry, one each for
 * microphone, storage, recovery and notifications requests, so they can be held as a single value.
 * Equality and hashing defer to each launcher's own equals and hashCode, so two bundles match only
 * when all four launchers do.
 */
package app.garravan.reverb;

import androidx.activity.result.ActivityResultLauncher;

public final class NativeOnboardingPermissionLaunchers {
    public final ActivityResultLauncher<String> microphone;
    public final ActivityResultLauncher<String> notifications;
    public final ActivityResultLauncher<String> recovery;
    public final ActivityResultLauncher<String> storage;

    /**
     * The parameter order is microphone, storage, recovery, notifications, which differs from the
     * field declaration order; equals, hashCode and toString all follow the parameter order.
     */
    public NativeOnboardingPermissionLaunchers(ActivityResultLauncher<String> microphone, ActivityResultLauncher<String> storage, ActivityResultLauncher<String> recovery, ActivityResultLauncher<String> notifications) {
        this.microphone = microphone;
        this.storage = storage;
        this.recovery = recovery;
        this.notifications = notifications;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeOnboardingPermissionLaunchers)) {
            return false;
        }
        NativeOnboardingPermissionLaunchers nativeOnboardingPermissionLaunchers = (NativeOnboardingPermissionLaunchers) obj;
        return this.microphone.equals(nativeOnboardingPermissionLaunchers.microphone) && this.storage.equals(nativeOnboardingPermissionLaunchers.storage) && this.recovery.equals(nativeOnboardingPermissionLaunchers.recovery) && this.notifications.equals(nativeOnboardingPermissionLaunchers.notifications);
    }

    public final int hashCode() {
        // A 31-multiplier chain starting from microphone, so every launcher must be non-null.
        return this.notifications.hashCode() + ((this.recovery.hashCode() + ((this.storage.hashCode() + (this.microphone.hashCode() * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NativeOnboardingPermissionLaunchers(microphone=" + this.microphone + ", storage=" + this.storage + ", recovery=" + this.recovery + ", notifications=" + this.notifications + ')';
    }
}
