/*
 * Merged two-argument callbacks, moved here from kotlin.text (no sources may stand in kotlin.*),
 * chosen by classId: 14 sends one synthesized key event through a queued input connection, the
 * first argument being the action (0 down, 1 up) and the second the key code.
 */
package garravan.ui.components.input

import android.view.KeyEvent

class StringsKtExternalSyntheticLambda0(private val target: Any?, private val classId: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? = when (classId.toInt()) {
        14 -> (target as NativeQueuedInputConnection).sendKeyEvent(KeyEvent(first as Int, second as Int))
        else -> throw IllegalArgumentException("StringsKtExternalSyntheticLambda0 case $classId")
    }
}
