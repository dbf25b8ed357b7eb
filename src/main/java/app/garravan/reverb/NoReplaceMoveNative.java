/*
 * Calls a native rename-without-replace primitive that is loaded lazily and only once, under
 * synchronization. Source, target and reason travel as byte arrays. move returns the primitive's
 * int result, or logs and returns 0 when loading failed or the call raised LinkageError.
 */
package app.garravan.reverb;

import android.util.Log;

import kotlin.Lazy;
import kotlin.LazyKt;

final class NoReplaceMoveNative {
    public static final NoReplaceMoveNative INSTANCE = new NoReplaceMoveNative();
    // Failure from loading the native primitive, or null when it is available.
    public static final Lazy loadFailure =
        LazyKt.lazy(new DurablePcmPinsProviderLambda((byte) 1));

    public NoReplaceMoveNative() {
    }

    private native int renameNoReplace(byte[] source, byte[] target, byte[] reason);

    public int move(byte[] source, byte[] target, byte[] reason) {
        Throwable failure = (Throwable) loadFailure.getValue();
        if (failure == null) {
            try {
                return renameNoReplace(source, target, reason);
            } catch (LinkageError invokeException) {
                Log.w("NoReplaceMoveNative", "Cannot invoke no-replace file primitive", invokeException);
                // Both failure paths return 0, so a caller cannot tell them apart from a native
                // result of 0.
                return 0;
            }
        } else {
            Log.w("NoReplaceMoveNative", "Cannot load no-replace file primitive", failure);
            return 0;
        }
    }
}
