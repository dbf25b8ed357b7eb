/*
 * Merged two-argument callbacks, moved here from kotlin.text (no sources may stand in kotlin.*),
 * chosen by classId: 14 sends one synthesized key event through a queued input connection, the
 * first argument being the action (0 down, 1 up) and the second the key code; 16 advances a
 * recording spotlight's fade to the frame time (the first argument) and publishes it; 17 binds an icon
 * button's glyph description to a plain-text accessibility window (the first argument) and
 * returns the lease; 18 paints an icon glyph (the target) as a drawable at a density (the first
 * argument) in a colour (the second).
 */
package garravan.ui.components.input

import android.view.KeyEvent
import garravan.ui.reverb.ReverbGlyphView
import garravan.ui.reverb.ReverbIcon
import garravan.ui.reverb.ReverbIconDrawable
import garravan.ui.reverb.ReverbRecordingSpotlight
import garravan.ui.text.view.PlainTextAccessibilityWindowScope

class StringsKtExternalSyntheticLambda0(private val target: Any?, private val classId: Byte) : (Any?, Any?) -> Any? {
    override fun invoke(first: Any?, second: Any?): Any? = when (classId.toInt()) {
        14 -> (target as NativeQueuedInputConnection).sendKeyEvent(KeyEvent(first as Int, second as Int))
        16 -> (target as ReverbRecordingSpotlight).run { fade.motion.frame(frames.durationScale, first as Long); publishFade() }
        17 -> (target as ReverbGlyphView).bindDescriptionAccessibility(first as PlainTextAccessibilityWindowScope, null) { true }
        18 -> ReverbIconDrawable(target as ReverbIcon, first as Float, second as Int)
        else -> throw IllegalArgumentException("StringsKtExternalSyntheticLambda0 case $classId")
    }
}
