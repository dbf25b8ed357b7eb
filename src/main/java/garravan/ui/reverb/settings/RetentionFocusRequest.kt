/*
 * The deferred focus request of a retention input: when it runs while a focus is still pending, it
 * clears the flag and asks for focus if the view is attached.
 */
package garravan.ui.reverb.settings

class RetentionFocusRequest(private val view: ReverbRetentionInputView) : Runnable {
    override fun run() {
        if (view.focusPending) {
            view.focusPending = false
            if (view.isAttachedToWindow) view.requestFocus()
        }
    }
}
