/*
 * Contributes a no-op node on the content view whose attached state holds only while the binding
 * is open, pointer input is active, the content is attached and its inline pointer revision still
 * equals the one captured at creation.
 */
package app.garravan.reverb.nativeui

import android.view.View
import app.garravan.reverb.NativeDragPointerEvent
import app.garravan.reverb.NativePointerPass
import garravan.ui.input.phase.NativeViewPhasePointerNode

internal class NativeLibraryPointerScaffoldNode(
    private val binding: NativeLibraryPointerBinding,
    private val revision: Long
) : NativeViewPhasePointerNode {
    override val view: View
        get() = binding.content
    override val attached: Boolean
        get() = binding.content.let {
            !binding.closed && it.pointerInputActive &&
                revision == it.inlinePointerRevision &&
                it.isAttachedToWindow
        }
    override fun dispatch(event: NativeDragPointerEvent, pass: NativePointerPass) = Unit
    override fun cancel() = Unit
}
