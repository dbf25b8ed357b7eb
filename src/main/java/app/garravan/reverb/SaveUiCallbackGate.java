/*
 * Gates save-result UI callbacks: while attached, saved fans a result out to whichever callbacks
 * are set, and detach turns it off and drops them all.
 */
package app.garravan.reverb;

import androidx.annotation.NonNull;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class SaveUiCallbackGate {
    public boolean attached;
    public Function0<Boolean> canDisplayCallback;
    public Function1<RecordingEntity, Unit> hiddenSavedCallback;
    public Function1<Boolean, Unit> setSavingCallback;
    public Function1<CaptureSaveStatus, Unit> statusCallback;
    public Function1<String, Unit> errorCallback;
    public Function0<Unit> savedCallback;

    /**
     * Returns false when detached. Otherwise it sets a Saved status only when visible, and a null
     * status when not. It clears the saving flag and calls savedCallback either way. The return is
     * true when visible or when a hidden callback took the recording, and false if hidden with
     * none set.
     */
    public boolean saved(@NonNull RecordingEntity recording) {
        if (!attached) return false;
        // A missing display check counts as not visible.
        boolean visible = canDisplayCallback != null && canDisplayCallback.invoke();
        if (statusCallback != null) {
            statusCallback.invoke(visible ? new CaptureSaveStatus.Saved(recording) : null);
        }
        if (setSavingCallback != null) setSavingCallback.invoke(Boolean.FALSE);
        if (savedCallback != null) savedCallback.invoke();
        if (visible) return true;
        if (hiddenSavedCallback != null) {
            hiddenSavedCallback.invoke(recording);
            return true;
        }
        return false;
    }

    public void detach() {
        attached = false;
        canDisplayCallback = null;
        hiddenSavedCallback = null;
        setSavingCallback = null;
        statusCallback = null;
        errorCallback = null;
        savedCallback = null;
    }
}
