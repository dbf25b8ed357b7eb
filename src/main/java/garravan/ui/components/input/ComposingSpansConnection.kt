/*
 * Exposes the editor's current Editable through BaseInputConnection, so its composing-span methods
 * act directly on the editor's text.
 */
package garravan.ui.components.input

import android.text.Editable
import android.view.inputmethod.BaseInputConnection

import garravan.ui.common.NativeEditableInputView

/** Input connection over the editor's Editable, used to set composing regions on it. */
internal class ComposingSpansConnection(
    private val state: NativeEditableState,
    view: NativeEditableInputView,
) : BaseInputConnection(view, /* fullEditor = */ true) {
    /**
     * Read on every call rather than cached; it fails when the editor has no Editable.
     */
    override fun getEditable(): Editable =
        state.editor.editableText ?: error("Required value was null.")
}
