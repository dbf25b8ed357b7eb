/*
 * Serves two roles chosen by classId. Tag 0 builds and owns a permission-denied sheet from string
 * resources, and tag 1 is a registration handle for NativeAndroidInteropRequests. close() either
 * closes the sheet or clears the registration, so the fields context and sheet hold different
 * types depending on the tag.
 */
package app.garravan.reverb.nativeui;

import android.content.Context;

import app.garravan.reverb.NativeActivityContentView;
import app.garravan.reverb.R;

import java.util.Objects;

import garravan.ui.common.MergedLambda0;

import garravan.ui.input.NativeAndroidInteropRequests;
import garravan.ui.reverb.ReverbEnvironment;
import garravan.ui.reverb.ReverbPermissionDeniedSheet;

public final class ReverbPermissionDeniedDialog implements AutoCloseable {
    public final byte classId;
    public final Object context;
    public final Object sheet;

    public ReverbPermissionDeniedDialog(NativeActivityContentView view, ReverbEnvironment environment, boolean storageDenied, boolean othersDenied, kotlin.jvm.functions.Function0<kotlin.Unit> onSettings, kotlin.jvm.functions.Function0<kotlin.Unit> onDismiss) {
        this.classId = (byte) 0;
        this.context = view.getContext();
        // The storage-only message is used only when storage was denied and nothing else was; e.g.
        // storageDenied=true with othersDenied=true picks the general message.
        int i = (!storageDenied || othersDenied) ? R.string.permission_required_message : R.string.storage_permission_required_message;
        String title = Objects.requireNonNull(((Context) this.context).getString(R.string.permission_required));
        String message = ((Context) this.context).getString(i);
        String closeLabel = ((Context) this.context).getString(R.string.close);
        String allowLabel = Objects.requireNonNull(((Context) this.context).getString(R.string.allow));
        this.sheet = new ReverbPermissionDeniedSheet(view, environment.theme, title, message, closeLabel, allowLabel, onDismiss, onSettings);
    }

    @Override // java.lang.AutoCloseable
    public final void close() {
        switch (this.classId) {
            case 0:
                ((ReverbPermissionDeniedSheet) this.sheet).close();
                return;
            default:
                NativeAndroidInteropRequests requests = (NativeAndroidInteropRequests) this.sheet;
                // Clears the registration only if it still points at this handle, so closing an
                // older handle leaves a newer one in place.
                if (requests.registration == this) {
                    requests.registration = null;
                }
                return;
        }
    }

    public ReverbPermissionDeniedDialog(NativeAndroidInteropRequests requests, MergedLambda0 callback) {
        this.classId = (byte) 1;
        this.sheet = requests;
        // The callback is stored in context and close() never reads it.
        this.context = callback;
    }
}
