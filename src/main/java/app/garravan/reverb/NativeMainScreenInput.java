/*
 * Immutable pair of flags, permissionsGranted and showPermissionDenied, passed to the main screen
 * as one input and compared by value.
 */
package app.garravan.reverb;

public final class NativeMainScreenInput {
    public final boolean permissionsGranted;
    public final boolean showPermissionDenied;

    public NativeMainScreenInput(boolean permissionsGranted, boolean showPermissionDenied) {
        this.permissionsGranted = permissionsGranted;
        this.showPermissionDenied = showPermissionDenied;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeMainScreenInput)) {
            return false;
        }
        NativeMainScreenInput nativeMainScreenInput = (NativeMainScreenInput) obj;
        return this.permissionsGranted == nativeMainScreenInput.permissionsGranted && this.showPermissionDenied == nativeMainScreenInput.showPermissionDenied;
    }

    public final int hashCode() {
        // permissionsGranted's hash times 31 plus showPermissionDenied's hash; because true and
        // false hash differently, the two mixed cases (true,false) and (false,true) also hash
        // differently.
        return Boolean.hashCode(this.showPermissionDenied) + (Boolean.hashCode(this.permissionsGranted) * 31);
    }

    public final String toString() {
        return "NativeMainScreenInput(permissionsGranted=" + this.permissionsGranted + ", showPermissionDenied=" + this.showPermissionDenied + ')';
    }
}
