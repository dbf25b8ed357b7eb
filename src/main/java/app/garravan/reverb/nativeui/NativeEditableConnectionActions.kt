/*
 * The actions an input connection of a native editable field hands on: whether the connection is
 * still active, editor actions, and context-menu actions, where select-all selects the whole text
 * and cut, copy and paste are sent as key presses.
 */
package app.garravan.reverb.nativeui

import android.view.KeyEvent

class NativeEditableConnectionActions(
    val active: () -> Boolean,
    private val length: () -> Int,
    private val selectTo: (Int) -> Unit,
    private val sendKey: (Int, Int) -> Unit,
    val onEditorAction: (Int) -> Unit,
) {
    fun performContextMenuAction(id: Int) {
        if (!active()) return
        val keyCode = when (id) {
            android.R.id.selectAll -> {
                selectTo(length())
                return
            }
            android.R.id.cut -> KeyEvent.KEYCODE_CUT
            android.R.id.copy -> KeyEvent.KEYCODE_COPY
            android.R.id.paste -> KeyEvent.KEYCODE_PASTE
            else -> return
        }
        sendKey(KeyEvent.ACTION_DOWN, keyCode)
        sendKey(KeyEvent.ACTION_UP, keyCode)
    }
}
