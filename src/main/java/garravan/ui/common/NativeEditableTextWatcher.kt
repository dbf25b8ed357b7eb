/*
 * Forwards finished text changes to the editor's editing state. Changes are ignored before
 * initialization or while the state is applying owner text. Otherwise they are marked pending and
 * published at once only when no native edit is in progress.
 */
package garravan.ui.common

import android.text.Editable
import android.text.TextWatcher

class NativeEditableTextWatcher(
    private val view: NativeEditableInputView,
) : TextWatcher {

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) {}

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {}

    override fun afterTextChanged(
        s: Editable?,
    ) {
        if (!view.initialized) {
            return
        }

        val editing = view.editing

        if (editing.applyingOwner) {
            return
        }

        editing.nativeEditPending = true

        if (editing.nativeEditDepth == 0) {
            editing.publishNativeRaw()
        }
    }
}
