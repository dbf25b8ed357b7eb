package app.garravan.reverb

import garravan.ui.scroll.NativeBringIntoViewRequestQueue
import garravan.ui.scroll.NativeContentInViewOwner

class RecordingCallback(
    private val sections: NativeSettingsSections,
    private val state: NativeSettingsSections.Recording,
) : (Int) -> Unit {
    override fun invoke(value: Int) {
        val owner = sections.owner
        // activation is lateinit; a callback before the section is composed throws.
        if (owner.acceptsInput(state.activation)) {
            // The value is stored as the sample rate without range checks here.
            owner.editSnapshot(owner.snapshot.copy(sampleRate = value))
        }
    }
}

// Drops a bring-into-view request from its queue once the request completes.
class BringIntoViewRequestRemoval(
    private val queue: NativeBringIntoViewRequestQueue,
    private val request: NativeContentInViewOwner.Request,
) : (Throwable?) -> Unit {
    /**
     * Runs on completion whether it finished normally or with a cause; cause is ignored.
     */
    override fun invoke(cause: Throwable?) {
        queue.requests.remove(request)
    }
}
