/*
 * Bundles the three callbacks of a recording rename UI into one value that compares equal to
 * another bundle holding the same callbacks. Nothing is checked in the constructor, so every field
 * must be non-null: equals and hashCode dereference all three.
 */
package app.garravan.reverb;

import app.garravan.reverb.nativeui.FunctionReferenceAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NativeRecordingRenameCallbacks {
    public final FunctionReferenceAdapter onDismiss;
    public final Function1<RecordingEntity, Unit> onRenamed;
    public final Function0<Unit> onStateUncertain;

    public NativeRecordingRenameCallbacks(FunctionReferenceAdapter dismiss, Function1<RecordingEntity, Unit> renamed, Function0<Unit> uncertain) {
        this.onDismiss = dismiss;
        this.onRenamed = renamed;
        this.onStateUncertain = uncertain;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NativeRecordingRenameCallbacks)) {
            return false;
        }
        NativeRecordingRenameCallbacks callbacks = (NativeRecordingRenameCallbacks) other;
        // All three callbacks are compared with equals(), so two distinct but equal
        // instances match here, consistent with hashCode.
        return this.onDismiss.equals(callbacks.onDismiss) && this.onRenamed.equals(callbacks.onRenamed) && this.onStateUncertain.equals(callbacks.onStateUncertain);
    }

    public int hashCode() {
        return (((this.onDismiss.hashCode() * 31) + this.onRenamed.hashCode()) * 31) + this.onStateUncertain.hashCode();
    }

    public String toString() {
        return "NativeRecordingRenameCallbacks(onDismiss=" + this.onDismiss + ", onRenamed=" + this.onRenamed + ", onStateUncertain=" + this.onStateUncertain + ")";
    }
}
