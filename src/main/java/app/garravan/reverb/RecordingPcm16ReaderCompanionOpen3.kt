package app.garravan.reverb

import android.os.ParcelFileDescriptor

internal fun ParcelFileDescriptor.AutoCloseInputStream.closeAction(): () -> Unit = this::close

/** Hides the permission-denied state unless the owner is already closed. */
internal fun NativeOnboardingScreenOwner.dismissPermissionDeniedAction(): () -> Unit = {
    if (!closed) {
        // Publish only after the flag changes so observers see the hidden state.
        showPermissionDenied = false
        publish()
    }
}
