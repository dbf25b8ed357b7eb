/*
 * Packs two callbacks into one function type selected by classId. Both branches cast without
 * checks, so a wrong payload type or a dropdowns value that is not a ViewGroup throws
 * ClassCastException.
 */
package garravan.ui.scroll

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import garravan.ui.reverb.settings.ReverbAudioChoices

/**
 * Either forwards an accessibility event to the parent of the host root or closes [choices]
 * on the main thread, depending on [classId].
 */
class ScrollEventsLambda(
    val choices: ReverbAudioChoices,
    val classId: Byte,
) : (Any) -> Any {
    @Suppress("kotlin:S6531")
    override fun invoke(payload: Any): Any {
        return when (classId.toInt()) {
            0 -> {
                val event = payload as AccessibilityEvent
                val dropdowns = choices.dropdowns as ViewGroup
                val parent = dropdowns.parent
                // Returns false when the root has no parent or the parent declines the event.
                if (parent != null && parent.requestSendAccessibilityEvent(dropdowns, event)) {
                    true
                } else {
                    false
                }
            }
            else -> {
                val close = {
                    choices.close()
                }
                // Closes directly when already on the main thread and otherwise posts there, so
                // the caller may get Unit before close runs.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    close()
                } else {
                    Handler(Looper.getMainLooper()).post(close)
                }
                Unit
            }
        }
    }
}
