/*
 * Receives the outcome of a save started from Home and reports it to the capture UI while that
 * UI is attached: Saving ends, a saved recording becomes the Saved status (or, when Home can't
 * show it, the saved notification), and a failure shows its message. onComplete runs once for a
 * successful save and onRelease once the save has ended in any way.
 */
package app.garravan.reverb

import android.content.Context

class SaveResultReceiver(
    context: Context,
    setSaving: (Boolean) -> Unit,
    setSaveStatus: (CaptureSaveStatus?) -> Unit,
    setErrorMessage: (String) -> Unit,
    onSaved: () -> Unit,
    canDisplayFeedback: () -> Boolean,
    private val onComplete: () -> Unit,
    private val onRelease: () -> Unit,
) : ReverbService.AudioFileReceiver {
    private val appContext = context.applicationContext

    @JvmField
    val uiCallbacks = SaveUiCallbackGate().apply {
        attached = true
        setSavingCallback = { saving -> setSaving(saving) }
        statusCallback = { status -> setSaveStatus(status) }
        errorCallback = { message -> setErrorMessage(message) }
        savedCallback = { onSaved() }
        canDisplayCallback = { canDisplayFeedback() }
    }

    // The service has the save in hand: Home offers to cancel it until its publication starts.
    override fun saveQueued(id: String) {
        if (uiCallbacks.attached) uiCallbacks.statusCallback?.invoke(CaptureSaveStatus.Saving(true))
    }

    override fun fileReady(entity: RecordingEntity) {
        onComplete()
        // Home shows the Saved status when it can; otherwise the notification announces it.
        if (!uiCallbacks.saved(entity)) NotifyFileReceiver(appContext).fileReady(entity)
        onRelease()
    }

    override fun fileFailed(message: String, error: Throwable?) {
        if (uiCallbacks.attached) {
            uiCallbacks.setSavingCallback?.invoke(false)
            uiCallbacks.statusCallback?.invoke(null)
            uiCallbacks.errorCallback?.invoke(actionableErrorMessage(appContext, message, error))
        } else {
            NotifyFileReceiver(appContext).fileFailed(message, error)
        }
        onRelease()
    }

    override fun fileCancelled() {
        if (uiCallbacks.attached) {
            uiCallbacks.setSavingCallback?.invoke(false)
            uiCallbacks.statusCallback?.invoke(null)
        }
        onRelease()
    }
}
