package app.garravan.reverb.nativeui

import android.view.MotionEvent
import kotlin.jvm.internal.Ref

internal class SettingsAudioMenuHostInputFilter(
    private val ref: Ref.ObjectRef<Any?>,
) : (MotionEvent) -> Boolean {
    /**
     * Throws if the binding was never set or has another type, and always returns false, so it
     * never consumes the event.
     */
    override fun invoke(event: MotionEvent): Boolean {
        // Only requires the input binding to be assigned; the event is never consumed.
        val input = ref.element
            ?: throw UninitializedPropertyAccessException("lateinit property input has not been initialized")
        input as SettingsMenuPointerBinding
        return false
    }
}
